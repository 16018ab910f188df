package com.zenrimex.qrcodescanner;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenrimex.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The scanner opens, and a preview frame holding a QR code comes back as the "host_ip" result. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void frameWithQrCodeReturnsHostIp() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.preview_view) instanceof SurfaceView);

        String host = "192.168.1.20";
        BitMatrix qr = new QRCodeWriter().encode(host, BarcodeFormat.QR_CODE, 240, 240);
        int w = qr.getWidth(), h = qr.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) (qr.get(x, y) ? 0 : 255);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);

        activity.onPreviewFrame(nv21, camera);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(host, shadow.getResultIntent().getStringExtra("host_ip"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frameWithoutQrCodeAsksForNext() {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        activity.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        assertFalse(activity.isFinishing());
    }
}
