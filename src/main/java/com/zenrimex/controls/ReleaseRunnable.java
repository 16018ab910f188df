/*
 * Clears every button flag and all three motion bytes in the shared slider state's mouse report.
 */
package com.zenrimex.controls;

final class ReleaseRunnable implements Runnable {
    public static final ReleaseRunnable INSTANCE = new ReleaseRunnable();

    @Override
    public final void run() {
        ControlView.Companion.getSliderState().setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0);
    }
}
