/*
 * Runs when the media dashboard dialog closes and clears the receiver's dialog and handler, so the
 * next broadcast builds a new dialog and a new timer.
 */
package com.zenrimex.core;

import android.content.DialogInterface;

final class DashboardDismissListener implements DialogInterface.OnDismissListener {
    final MediaDashboardReceiver receiver;

    DashboardDismissListener(MediaDashboardReceiver mediaDashboardReceiver) {
        this.receiver = mediaDashboardReceiver;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.receiver.setDashboardDialog(null);
        this.receiver.setHandler(null);
    }
}
