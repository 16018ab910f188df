package com.zenrimex.qrcodescanner.camera;

/**
 * Enumeration of supported facing of camera.
 */
public enum  CameraFacing
{
    /**
     * Back-facing camera.
     */
    BACK,

    /**
     * Front-facing camera.
     */
    FRONT
}
