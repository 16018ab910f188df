/*
 * Shows a media dashboard dialog over MainActivity when it receives the dashboard-show action or
 * either volume action, and dismisses the dialog after 3000 ms without input. The dialog is built
 * lazily in showDashboard and kept in dashboardDialog. The dismiss listener clears both the dialog
 * and handler, so the next broadcast rebuilds the dialog and can start a new timer. The timer is
 * handler plus dismissRunnable: scheduleDismiss cancels any pending run and posts a new one. The
 * key listener, the content view's touch listener and DashboardDialog's touch dispatch all call
 * it, so each input restarts the countdown.
 */
package com.zenrimex.core;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class MediaDashboardReceiver extends BroadcastReceiver {
    final MainActivity activity;
    private DashboardDialog dashboardDialog;
    /**
     * Delay in milliseconds after the last reset before dismissRunnable closes the dialog.
     */
    private final int dismissDelayMs = 3000;
    private Runnable dismissRunnable = new DashboardDismissRunnable(this);
    /**
     * Null until a volume action shows the dashboard, and cleared again on dismiss. While it is
     * null, scheduleDismiss does nothing, so a dashboard opened only by the show action has no
     * auto-dismiss timer.
     */
    private Handler handler;

    MediaDashboardReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Static entry point the listener classes use to restart the countdown.
     */
    public static final void resetDismissTimer(MediaDashboardReceiver receiver) {
        receiver.scheduleDismiss();
    }

    /**
     * Removing before posting keeps at most one dismiss pending, so each call moves the deadline
     * to 3000 ms from now.
     */
    private final void scheduleDismiss() {
        Handler handler2 = this.handler;
        if (handler2 != null) {
            handler2.removeCallbacks(this.dismissRunnable);
        }
        Handler handler3 = this.handler;
        if (handler3 != null) {
            handler3.postDelayed(this.dismissRunnable, (long) this.dismissDelayMs);
        }
    }

    public final DashboardDialog getDashboardDialog() {
        return this.dashboardDialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // A null action, or a hash that matches none of the three branches, returns at once. A
            // matching hash is still checked with equals, so only the exact action string shows
            // the dashboard. The show action passes false and the two volume actions pass true.
            int hashCode = action.hashCode();
            if (hashCode != -261133605) {
                if (hashCode == 844695324) {
                    if (action.equals("com.zenrimex.media.dashboard.show")) {
                        showDashboard(false);
                    } else {
                        return;
                    }
                } else if (hashCode != -304181484) {
                    return;
                } else {
                    if (action.equals("com.zenrimex.volume.up")) {
                        showDashboard(true);
                    } else {
                        return;
                    }
                }
            } else if (action.equals("com.zenrimex.volume.down")) {
                showDashboard(true);
            } else {
                return;
            }
        }
    }

    public final void setDashboardDialog(DashboardDialog dashboardDialog2) {
        this.dashboardDialog = dashboardDialog2;
    }

    public final void setHandler(Handler handler2) {
        this.handler = handler2;
    }
    public class DashboardDialog extends Dialog {
        public DashboardDialog(Context context, int i) {
            super(context, i);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent motionEvent) {
            // Any touch on the dialog restarts the countdown before normal dispatch.
            MediaDashboardReceiver.this.scheduleDismiss();
            return super.dispatchTouchEvent(motionEvent);
        }
    }
    private final void showDashboard(boolean z) {
        // The dialog is built once per show cycle. A missing layout inflater service leaves
        // nothing built or shown.
        if (this.dashboardDialog == null) {
            Object systemService = this.activity.getSystemService("layout_inflater");
            if (!(systemService instanceof LayoutInflater)) {
                systemService = null;
            }
            LayoutInflater layoutInflater = (LayoutInflater) systemService;
            if (layoutInflater == null) {
                return;
            }
            View inflate = layoutInflater.inflate(R.layout.media_dashboard_dlg, null);
            inflate.setOnTouchListener(new DashboardTouchListener(this));
            this.dashboardDialog = new DashboardDialog(this.activity, R.style.AppTheme_Dialog);
            DashboardDialog dashboardDialog2 = this.dashboardDialog;
            if (dashboardDialog2 != null) {
                // The content fills the width and wraps its height.
                dashboardDialog2.addContentView(inflate, new WindowManager.LayoutParams(-1, -2));
            }
            DashboardDialog dashboardDialog3 = this.dashboardDialog;
            if (dashboardDialog3 != null) {
                dashboardDialog3.setOnDismissListener(new DashboardDismissListener(this));
            }
            DashboardDialog dashboardDialog4 = this.dashboardDialog;
            if (dashboardDialog4 != null) {
                dashboardDialog4.setOnKeyListener(new DashboardKeyListener(this));
            }
        }
        DashboardDialog dashboardDialog5 = this.dashboardDialog;
        // A repeated broadcast while the dialog is showing neither re-shows it nor rebuilds it,
        // and a destroyed activity gets no dialog.
        if (dashboardDialog5 != null && !dashboardDialog5.isShowing() && !this.activity.isDestroyed()) {
            dashboardDialog5.show();
        }
        // Only a volume action with no Handler yet creates one, bound to the looper of the thread
        // running onReceive, and starts the countdown. Later volume broadcasts while the Handler
        // exists leave the reset to the listeners.
        if (z && this.handler == null) {
            this.handler = new Handler();
            scheduleDismiss();
        }
    }
}
