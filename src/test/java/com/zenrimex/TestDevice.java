package com.zenrimex;

import android.provider.Settings;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** What a device has and Robolectric lacks, set before a screen of the app is built. */
public final class TestDevice {
    private TestDevice() {
    }

    /**
     * The app derives its client id from ANDROID_ID, which a device always has. FileProvider keeps
     * the storage roots of the first test that used it, while each test has folders of its own.
     */
    public static void prepare() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a17e0c0ffee4242");
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
