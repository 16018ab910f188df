/*
 * Runnable, shared through INSTANCE and run on a new thread by PPTViewer.stopSlideShow, that
 * writes a one-byte command to PPTSelectorFragment's connection; a null connection skips the
 * write, and an IOException is only printed.
 */
package com.zenrimex.utilitytools;

import com.zenrimex.network.NetworkConnection;

import java.io.IOException;

final class StopSlideShowRunnable implements Runnable {
    public static final StopSlideShowRunnable INSTANCE = new StopSlideShowRunnable();

    public final void run() {
        // command 6: stop the slide show
        byte[] cmd = new byte[]{6};
        try {
            NetworkConnection conn = PPTSelectorFragment.Companion.getConnection();
            if (conn != null) {
                conn.write(cmd);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    StopSlideShowRunnable() {
    }
}
