package com.zenrimex.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zenrimex.PcFixture;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C7: the media dashboard reads the PC's volume, and a volume key on it sets the PC volume (0x22). */
@RunWith(RobolectricTestRunner.class)
public class MediaDashboardTest {

    @Test
    public void dashboardShowsPcVolumeAndItsKeyRaisesItByOneStep() throws Exception {
        try (PcFixture pc = new PcFixture(new File("target"), null)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(getMainLooper()).idle();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            shadowOf(getMainLooper()).idle();
            List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
                    .getReceiversForIntent(new Intent("com.zenrimex.volume.up"));
            Dialog dashboard = ((MediaDashboardReceiver) receivers.get(0)).getDashboardDialog();
            TextView value = dashboard.findViewById(R.id.volume_value);
            // The stand-in's volume starts at half.
            PcFixture.waitUntil("the PC's volume", () -> "50".equals(value.getText().toString()));
            assertEquals("volume asked: 50%", pc.awaitLine("volume asked"));

            dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertEquals("60", value.getText().toString());
            assertEquals("volume set to 60%", pc.awaitLine("volume set"));
        }
    }
}
