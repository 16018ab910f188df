package com.zenrimex.qrcodescanner.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Abstraction over the {@link Camera} API that helps open them.
 */
public final class OpenCameraInterface {

    /**
     * Opens the requested camera with {@link Camera#open(int)}, if one exists.
     *
     * @param requestedId camera ID of the camera to use.
     *                    Or a negative value to have no preference
     * @return handle to {@link OpenCamera} that was opened, or null if none could be opened
     */
    public static OpenCamera open(int requestedId) {

        // With no cameras at all, null is returned before any lookup is tried.
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            Log.w("open_camera_interface", "No cameras!");
            return null;
        }

        // A negative id means no preference, so the first back-facing camera is searched for.
        boolean explicitRequest = requestedId >= 0;

        int index;
        Camera.CameraInfo cameraInfo = null;
        if (explicitRequest) {
            index = requestedId;
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(index, cameraInfo);
        } else {
            // Find a rear camera
            index = numCameras;
            // This is just CameraFacing.BACK. Indexing values() by CameraInfo.facing relies on the
            // enum order BACK, FRONT matching CAMERA_FACING_BACK (0) and CAMERA_FACING_FRONT (1).
            CameraFacing desiredFacing = CameraFacing.values()[CameraFacing.BACK.ordinal()];
            for (int i = 0; i < numCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (CameraFacing.values()[info.facing] == desiredFacing) { // Back facing
                    index = i;
                    cameraInfo = info;
                    break;
                }
            }
        }

        Camera camera;
        // An explicit id at or above the camera count is logged and yields null. With no
        // preference, camera #0 is the fallback whatever its facing.
        if (index < numCameras) {
            Log.i("open_camera_interface", "Opening camera #" + index);
            camera = Camera.open(index);
        } else {
            if (explicitRequest) {
                Log.w("open_camera_interface", "Requested camera does not exist: " + requestedId);
                camera = null;
            } else {
                Log.i("open_camera_interface", "No camera facing " + CameraFacing.BACK + "; returning camera #0");
                camera = Camera.open(0); //取第一个
                // The info must be read for camera #0 here because the search loop left cameraInfo
                // null.
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(0, cameraInfo);
            }
        }
        if (camera == null) {
            return null;
        }
        return new OpenCamera(index, camera, CameraFacing.values()[cameraInfo.facing], cameraInfo.orientation);
    }

}
