/*
 * Restarts the dashboard's dismiss countdown on each touch of the dialog content and returns
 * false, so the touch is still handled normally.
 */
package com.zenrimex.core;

import android.view.MotionEvent;
import android.view.View;

final class DashboardTouchListener implements View.OnTouchListener {
    final MediaDashboardReceiver receiver;

    DashboardTouchListener(MediaDashboardReceiver mediaDashboardReceiver) {
        this.receiver = mediaDashboardReceiver;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        MediaDashboardReceiver.resetDismissTimer(this.receiver);
        return false;
    }
}
