package com.zenrimex.qrcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenrimex.core.R;
import com.zenrimex.qrcodescanner.camera.OpenCamera;
import com.zenrimex.qrcodescanner.camera.OpenCameraInterface;
import com.zenrimex.ui.IPEditor;

import java.io.IOException;

/**
 * Scans a QR code with the back camera, or takes an address typed into its IPEditor, and returns
 * the text as the "host_ip" extra.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int PERMISSION_REQUEST_CAMERA = 0;

    private OpenCamera openCamera;
    private SurfaceHolder surfaceHolder;

    /**
     * Decodes a QR code from luminance data; returns its text, or null when none is found.
     */
    public static String decode(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        final IPEditor ipEditor = (IPEditor) findViewById(R.id.ip_edit);
        // The typed text is returned as it is; the connection page checks it.
        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("host_ip", ipEditor.getIpText());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceHolder != null)
            openCamera();
    }

    private void openCamera() {
        if (openCamera != null)
            return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
            return;
        }
        openCamera = OpenCameraInterface.open(-1);
        if (openCamera == null) {
            finish();
            return;
        }
        Camera camera = openCamera.getCamera();
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The activity is portrait, so the back camera's image is turned by its mounting angle.
        camera.setDisplayOrientation(openCamera.getOrientation());
        camera.startPreview();
        camera.setOneShotPreviewCallback(this);
    }

    private void closeCamera() {
        if (openCamera != null) {
            openCamera.getCamera().setOneShotPreviewCallback(null);
            openCamera.getCamera().stopPreview();
            openCamera.getCamera().release();
            openCamera = null;
        }
    }

    /**
     * Each preview frame is decoded in turn; the next frame is asked for only when this one held
     * no QR code.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false));
        if (text == null) {
            camera.setOneShotPreviewCallback(this);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("host_ip", text.trim());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openCamera();
        else
            finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        closeCamera();
    }
}
