package com.zenrimex.utilitytools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;

import com.zenrimex.PcFixture;
import com.zenrimex.RecordingConnection;
import com.zenrimex.core.MainActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C14: a PC file shortcut in the utilities tab asks the connected PC to open the file. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Test
    public void shortcutTileSendsOpenFileWithUtf16Path() throws Exception {
        String path = "C:\\Users\\me\\Report Ä.docx";
        ShortcutItem.Companion.saveShortcuts(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new ShortcutItem(path)));
        try (PcFixture pc = new PcFixture(new File("target"), null)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            shadowOf(getMainLooper()).idle();
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_tools);
            shadowOf(getMainLooper()).idle();
            RecyclerView grid = activity.findViewById(R.id.utilities);
            // 12 tool slots, the shortcut, the add tile
            PcFixture.waitUntil("the shortcut tile", () -> grid.getAdapter().getItemCount() == 14);
            grid.scrollToPosition(12);
            shadowOf(getMainLooper()).idle();

            RecordingConnection sent = new RecordingConnection();
            ConnectionMaintainService.Companion.setCurrentConnection(sent);
            grid.findViewHolderForAdapterPosition(12).itemView.performClick();
            PcFixture.waitUntil("the open-file message", () -> !sent.of(36).isEmpty());

            byte[] name = ("\uFEFF" + path).getBytes(StandardCharsets.UTF_16BE); // BOM FE FF, then the path
            byte[] expected = ByteBuffer.allocate(5 + name.length).put((byte) 36).putInt(name.length).put(name).array();
            assertEquals(Arrays.asList(Arrays.toString(expected)), sent.of(36));
        }
    }
}
