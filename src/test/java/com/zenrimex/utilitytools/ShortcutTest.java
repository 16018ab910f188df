package com.zenrimex.utilitytools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.RecordingConnection;
import com.zenrimex.TestDevice;
import com.zenrimex.core.MainActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A PC file shortcut in the utilities tab asks the connected PC to open the file. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The tab's add tile opens My Computer, whose file menu adds the file; the tab shows it, and it opens on the PC. */
    @Test
    public void fileAddedInMyComputerShowsAndOpensOnPc() throws Exception {
        Files.write(new File(folder.getRoot(), "report.txt").toPath(), new byte[]{1});
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
            shadowOf(getMainLooper()).idle();
            ((BottomNavigationView) main.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.action_tools);
            shadowOf(getMainLooper()).idle();
            RecyclerView grid = main.get().findViewById(R.id.utilities);
            grid.scrollToPosition(12);
            shadowOf(getMainLooper()).idle();
            grid.findViewHolderForAdapterPosition(12).itemView.performClick(); // the add tile
            Intent browse = shadowOf(main.get()).getNextStartedActivity();
            main.pause().stop();

            ActivityController<MyComputer> computer = Robolectric.buildActivity(MyComputer.class, browse).setup();
            GridView files = computer.get().findViewById(R.id.mc_filegrid);
            PcFixture.waitUntil("drive C: listed", () -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
            MyComputerTest.open(files, "C:");
            PcFixture.waitUntil("C: listed", () -> files.getChildCount() == 1
                    && "report.txt".equals(((Map<?, ?>) files.getAdapter().getItem(0)).get("mc_title")));
            files.showContextMenuForChild(files.getChildAt(0));
            ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
            String add = computer.get().getString(R.string.mc_contextmenu_shortcut);
            for (int i = 0; i < menu.getCount(); i++)
                if (add.equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(computer.get());
            PcFixture.waitUntil("the saved shortcut", () -> prefs.getString("key_shortcuts", null) != null);
            computer.pause().stop().destroy();

            main.restart().resume();
            PcFixture.waitUntil("the shortcut tile", () -> grid.getAdapter().getItemCount() == 14);
            shadowOf(getMainLooper()).idle();
            grid.findViewHolderForAdapterPosition(12).itemView.performClick();
            assertEquals("open file \"C:\\report.txt\"", pc.awaitLine("open file"));
        }
    }

    /** Back on the tab after a shortcut was removed elsewhere, the tiles show the shorter list. */
    @Test
    public void resumedTabShowsTheShorterList() throws Exception {
        TestDevice.prepare();
        ShortcutItem.Companion.saveShortcuts(RuntimeEnvironment.getApplication(),
                Arrays.asList(new ShortcutItem("C:\\a.txt"), new ShortcutItem("C:\\b.txt")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        shadowOf(getMainLooper()).idle();
        ((BottomNavigationView) main.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.action_tools);
        shadowOf(getMainLooper()).idle();
        RecyclerView grid = main.get().findViewById(R.id.utilities);
        PcFixture.waitUntil("the shortcut tiles", () -> grid.getAdapter().getItemCount() == 15);
        grid.scrollToPosition(12);
        shadowOf(getMainLooper()).idle();
        main.pause().stop();
        ShortcutItem.Companion.saveShortcuts(RuntimeEnvironment.getApplication(),
                Collections.singletonList(new ShortcutItem("C:\\b.txt")));
        main.restart().resume();
        PcFixture.waitUntil("the shorter list", () -> grid.getAdapter().getItemCount() == 14);
        assertEquals("b.txt", ((TextView) grid.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.title)).getText().toString());
    }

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
