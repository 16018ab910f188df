package com.zenrimex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmokeTest {
    @Test public void runs() {
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        assertEquals("PC Remote", a.getString(com.zenrimex.core.R.string.app_name));
        System.loadLibrary("nativelibjni");
    }
}
