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
import com.zenrimex.RecordingConnection;
import com.zenrimex.TestDevice;
import com.zenrimex.network.ConnectionMaintainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C7: the media dashboard reads the PC's volume, and a volume key on it sets the PC volume (0x22). */
@RunWith(RobolectricTestRunner.class)
public class MediaDashboardTest {
    private final RecordingConnection sent = new RecordingConnection();

    @After
    public void tearDown() {
        ConnectionMaintainService.Companion.setCurrentConnection(null);
    }

    @Test
    public void volumeKeyOnDashboardRaisesPcVolumeByOneStep() throws Exception {
        TestDevice.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(getMainLooper()).idle();
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.zenrimex.volume.up"));
        Dialog dashboard = ((MediaDashboardReceiver) receivers.get(0)).getDashboardDialog();
        TextView value = dashboard.findViewById(R.id.volume_value);
        // Five volume queries go unanswered, so the dial falls back to 61 %.
        PcFixture.waitUntil("the volume read", () -> "61".equals(value.getText().toString()));

        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("71", value.getText().toString());
        String query = Arrays.toString(new byte[]{0x22, 0, 0, 0, 0, 0});
        List<String> expected = new ArrayList<>(Collections.nCopies(5, query));
        // 0.718f = 0x3F37CED9
        expected.add(Arrays.toString(new byte[]{0x22, 1, 0x3F, 0x37, (byte) 0xCE, (byte) 0xD9}));
        assertEquals(expected, sent.of(0x22));
    }
}
