/*
 * Declares static native methods implemented in the JNI library nativelibjni, which the static
 * initializer loads once, when the class is first initialized.
 */
package com.zenrimex.vipportable;

/**
 * A wrapper for native library
 */
public class NativeLib {

    static {
        // A missing library makes loadLibrary throw UnsatisfiedLinkError during class
        // initialization, so no method here can then be called.
        System.loadLibrary("nativelibjni");
    }

    public static native void FFmpeginit();
    public static native int TCPConnect(int type, byte[] prevHost);
    public static native int RemoteDesktopLaunch();
    public static native int ScreenShareLaunch(int type, byte[] prevHost);
    public static native boolean OpenFrameBuffer(int width, float statusbar_height);
    public static native void RenderSurfaceCreated();
    public static native void RenderSurfaceChanged(int width, int height, int vid_width, int vid_height);
    public static native void RenderDrawFrame();
    public static native void CompressContextInit();
    public static native void Dispose();
    public static native int PastText(byte[] bytes);

}
