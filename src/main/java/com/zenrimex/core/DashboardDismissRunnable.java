/*
 * Posted by the receiver's dismiss timer, it closes the dashboard dialog unless the activity is
 * already destroyed; the dialog's dismiss listener then clears the receiver's state.
 */
package com.zenrimex.core;

final class DashboardDismissRunnable implements Runnable {
    final MediaDashboardReceiver receiver;

    DashboardDismissRunnable(MediaDashboardReceiver mediaDashboardReceiver) {
        this.receiver = mediaDashboardReceiver;
    }

    @Override
    public final void run() {
        if (this.receiver.activity.isDestroyed()) {
            return;
        }
        MediaDashboardReceiver.DashboardDialog dashboardDialog = this.receiver.getDashboardDialog();
        if (dashboardDialog != null) {
            dashboardDialog.dismiss();
        }
    }
}
