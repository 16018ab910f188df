package com.zenrimex.controls;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zenrimex.core.R;
import com.zenrimex.layout.LayoutBuildActivity;
import com.zenrimex.layout.LayoutPropertyDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A layout file: the editor's save zips layout.xml and its images into an .mlo, which opens intact. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutArchiveTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LayoutRepository repository = LayoutRepository.instance;

    private File save(String name, Bitmap icon) throws Exception {
        repository.saveLayout(app, false, Collections.<ControlView>emptyList(), "landscape", name, icon,
                "Ann", "Two sticks", "ann@example.com", 1f, 1.5f, "true", "false");
        return new File(repository.getLayoutsPath(), name + ".mlo");
    }

    @Test
    public void savedLayoutOpensIntact() throws Exception {
        Bitmap icon = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        icon.setPixel(0, 0, Color.RED);
        icon.setPixel(2, 1, Color.BLUE);
        File file = save("Racer", icon);
        LayoutFileInfo info = repository.readLayoutInfo(app, file, new FileInputStream(file));
        assertEquals("Racer", info.getTitle());
        assertEquals("landscape", info.getOrientation());
        assertEquals("Ann", info.getAuthor());
        assertEquals("Two sticks", info.getDescription());
        assertEquals("ann@example.com", info.getEmail());
        assertEquals(1.5f, info.getScaleY(), 0f);
        assertTrue(icon.sameAs(repository.loadLayoutIcon(app, info)));
    }

    /** The layout list's property dialog (where a layout is shared) shows what was saved, each in its place. */
    @Test
    public void propertyDialogShowsTheSavedFields() throws Exception {
        File file = save("Flyer", null);
        LayoutFileInfo info = repository.readLayoutInfo(app, file, new FileInputStream(file));
        FragmentActivity host = Robolectric.buildActivity(LayoutBuildActivity.class).setup().get();
        LayoutPropertyDialog.FACTORY.create(info).show(host.getSupportFragmentManager(), "layout_property_dlg");
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.name, R.id.description, R.id.author, R.id.email};
        String[] saved = {"Flyer", "Two sticks", "Ann", "ann@example.com"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(saved[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
        }
    }

    /** An info handed on in a parcel, as screens pass a layout, keeps its file and matches the original. */
    @Test
    public void infoHandedOnInAParcelKeepsItsFile() throws Exception {
        File file = save("Flyer", null);
        LayoutFileInfo info = repository.readLayoutInfo(app, file, new FileInputStream(file));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LayoutFileInfo copy = (LayoutFileInfo) LayoutFileInfo.CREATOR.createFromParcel(parcel);
        assertEquals(file.getAbsoluteFile(), copy.getFile());
        copy.setAuthor("Bob");
        assertEquals(info, copy);
        assertEquals(info.hashCode(), copy.hashCode());
    }

    /** A file named .mlo that is no archive is left out of the list; the layouts beside it are still listed. */
    @Test
    public void listingSkipsAFileThatIsNoLayout() throws Exception {
        File broken = new File(repository.getLayoutsPath(), "Broken.mlo");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("not a zip");
        }
        broken.setLastModified(1000); // listed first
        save("Good", null);
        List<String> listed = new ArrayList<>();
        for (LayoutFileInfo info : repository.loadSavedLayouts(app, false)) listed.add(info.getFile().getName());
        assertTrue(listed.contains("Good.mlo"));
        assertFalse(listed.contains("Broken.mlo"));
    }
}
