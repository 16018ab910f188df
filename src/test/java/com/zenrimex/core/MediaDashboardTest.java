package com.zenrimex.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.RecordingConnection;
import com.zenrimex.layout.VolumeKnobView;
import com.zenrimex.network.ConnectionMaintainService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media dashboard reads the PC's volume, and a volume key on it sets the PC volume (0x22). */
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

    /** Dragging the volume knob's thumb onto the knob's centre sends no volume. */
    @Test
    public void knobDraggedOntoItsCentreSendsNoVolume() {
        RecordingConnection sent = new RecordingConnection();
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        try {
            VolumeKnobView knob = new VolumeKnobView(RuntimeEnvironment.getApplication());
            knob.layout(0, 0, 400, 400); // radius 174 about (200, 230); the thumb at 0.23 sits near (49, 143)
            long t = SystemClock.uptimeMillis();
            knob.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 49, 143, 0));
            knob.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 230, 0));
            assertEquals(0, sent.of(0x22).size());
        } finally {
            ConnectionMaintainService.Companion.setCurrentConnection(null);
        }
    }
}
