package com.zenrimex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenrimex.PcFixture;
import com.zenrimex.TestDevice;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A photo taken from the widget strip is uploaded to the PC ([39] over UDP, then TCP 28452). */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photoArrivesOnPc() throws Exception {
        TestDevice.prepare();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.take_photo).performClick();
            ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            File[] photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
            assertEquals(1, photos.length);
            byte[] bytes = new byte[25000];
            new java.util.Random(3).nextBytes(bytes);
            Files.write(photos[0].toPath(), bytes);

            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
            assertEquals("upload request", pc.awaitLine("upload request"));
            pc.awaitLine("upload saved");
            assertArrayEquals(bytes, Files.readAllBytes(new File(folder.getRoot(), photos[0].getName()).toPath()));
        }
    }
}
