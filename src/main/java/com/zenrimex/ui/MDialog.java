/*
 * Wraps a themed Dialog whose content is a layout inflated once in the constructor, and forwards
 * show, dismiss and isShowing to it. Subclasses reach the view, activity and result listener
 * through the protected fields.
 */
package com.zenrimex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.zenrimex.core.R;

public class MDialog {
    protected PopupResultListener mResultListener;
    protected Activity mActivity;
    protected Dialog dialog;
    protected View dialogView;

    public MDialog(Activity activity, int layoutId) {
        mActivity = activity;
        dialogView = LayoutInflater.from(mActivity).inflate(layoutId, null);
        dialog = new Dialog(mActivity, R.style.AppTheme_Dialog);
        // Full width with wrapped height keeps the content as wide as the dialog but only as tall
        // as it needs.
        dialog.addContentView(dialogView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

}
