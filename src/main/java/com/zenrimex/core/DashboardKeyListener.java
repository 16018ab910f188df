/*
 * Handles key presses while the media dashboard dialog has focus. A volume up or down press
 * restarts the receiver's dismiss countdown. If the dialog holds a MediaDashboardView under
 * R.id.media_dashboard, the press also raises or lowers its volume.
 */
package com.zenrimex.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.zenrimex.layout.MediaDashboardView;

final class DashboardKeyListener implements DialogInterface.OnKeyListener {
    final MediaDashboardReceiver receiver;

    DashboardKeyListener(MediaDashboardReceiver mediaDashboardReceiver) {
        this.receiver = mediaDashboardReceiver;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // Only ACTION_DOWN (0) is acted on. Key-up events and any key other than 24 and 25 (volume
        // up and down) return false, so the dialog handles them normally.
        if (keyEvent.getAction() == 0) {
            View view = null;
            if (keyEvent.getKeyCode() == 24) {
                MediaDashboardReceiver.resetDismissTimer(this.receiver);
                if (!(dialogInterface instanceof Dialog)) {
                    dialogInterface = null;
                }
                Dialog dialog = (Dialog) dialogInterface;
                if (dialog != null) {
                    view = dialog.findViewById(R.id.media_dashboard);
                }
                MediaDashboardView mediaDashboardView = (MediaDashboardView) (view instanceof MediaDashboardView ? view : null);
                if (mediaDashboardView != null) {
                    mediaDashboardView.increaseVolume();
                }
                // The key is consumed even when no dashboard view is found, so it never falls
                // through to default handling.
                return true;
            } else if (keyEvent.getKeyCode() == 25) {
                MediaDashboardReceiver.resetDismissTimer(this.receiver);
                if (!(dialogInterface instanceof Dialog)) {
                    dialogInterface = null;
                }
                Dialog dialog2 = (Dialog) dialogInterface;
                if (dialog2 != null) {
                    view = dialog2.findViewById(R.id.media_dashboard);
                }
                MediaDashboardView mediaDashboardView2 = (MediaDashboardView) (view instanceof MediaDashboardView ? view : null);
                if (mediaDashboardView2 != null) {
                    mediaDashboardView2.decreaseVolume();
                }
                return true;
            }
        }
        return false;
    }
}
