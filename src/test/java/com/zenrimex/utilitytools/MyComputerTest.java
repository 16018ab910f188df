package com.zenrimex.utilitytools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.core.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** My Computer shows the PC's drive, then its folder with a file's dates, and fetches the file over MFSP (TCP 28452). */
@RunWith(RobolectricTestRunner.class)
public class MyComputerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void open(GridView grid, String name) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View item = adapter.getView(i, null, grid);
            if (((TextView) item.findViewById(R.id.mc_title_grid)).getText().toString().equals(name)) {
                grid.performItemClick(item, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    @Test
    public void browsesDriveAndDownloadsFile() throws Exception {
        byte[] bytes = new byte[30000];
        new java.util.Random(7).nextBytes(bytes);
        File report = new File(folder.getRoot(), "report.bin");
        Files.write(report.toPath(), bytes);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            ActivityController<MyComputer> controller = Robolectric.buildActivity(MyComputer.class).setup().visible();
            GridView grid = controller.get().findViewById(R.id.mc_filegrid);
            assertEquals("file session", pc.awaitLine("file session"));
            PcFixture.waitUntil("drive C: listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
            open(grid, "C:");
            PcFixture.waitUntil("C: listed", () -> grid.getAdapter().getCount() == 1
                    && "report.bin".equals(((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("mc_title")));
            assertEquals("C:", ((TextView) controller.get().findViewById(R.id.mc_title_url)).getText().toString());
            grid.showContextMenuForChild(grid.getChildAt(0));
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            menu.performItemClick(null, 4, 4); // open, download, delete, rename, properties
            TextView modified = ShadowDialog.getLatestDialog().findViewById(R.id.mc_fileproper_modified_detail);
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(report.lastModified())),
                    modified.getText().toString());
            open(grid, "report.bin");
            pc.awaitLine("send C:\\report.bin: 30000 bytes");
            File copy = new File(Environment.getExternalStorageDirectory(), "Zenrimex/temp/report.bin");
            PcFixture.waitUntil("the download", () -> copy.length() == bytes.length);
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
            // opened through the app's FileProvider, with the viewer allowed to read it
            Intent view = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("content://com.zenrimex.core.fileProvider/external/Zenrimex/temp/report.bin", view.getData().toString());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = controller.get().getContentResolver().openInputStream(view.getData())) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
            controller.pause().stop().destroy();
        }
    }

    /** A name whose UTF-16LE bytes hold two zeros at an odd offset ("t" then U+6700: 74 00 00 67) is listed whole. */
    @Test
    public void listsCjkFileNameWhole() throws Exception {
        String name = "report\u6700\u7ec8.bin";
        Files.write(new File(folder.getRoot(), name).toPath(), new byte[1]);
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            GridView grid = Robolectric.buildActivity(MyComputer.class).setup().visible().get().findViewById(R.id.mc_filegrid);
            PcFixture.waitUntil("drive C: listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
            open(grid, "C:");
            pc.awaitLine("list C:");
            PcFixture.waitUntil("C: listed", () -> !"C:".equals(((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("mc_title")));
            assertEquals(name, ((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("mc_title"));
        }
    }
}
