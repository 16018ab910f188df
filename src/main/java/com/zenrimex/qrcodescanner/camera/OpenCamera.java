package com.zenrimex.qrcodescanner.camera;

import android.hardware.Camera;

/**
 * Encapsulates the result of opening a camera.
 */
public final class OpenCamera {

    /**
     * The id is kept only for toString(); callers get the camera, facing and orientation through
     * getters.
     */
    private final int id;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    /**
     * Holds an opened camera with its id, facing and orientation in degrees as reported by
     * Camera.CameraInfo.
     */
    public OpenCamera(int id, Camera camera, CameraFacing facing, int orientation) {
        this.id = id;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    /**
     * @return camera orientation, in degrees, as per {@link Camera.CameraInfo#orientation}
     * @see Camera.CameraInfo#orientation
     */
    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "Camera #" + id + " : " + facing + ',' + orientation;
    }

}
