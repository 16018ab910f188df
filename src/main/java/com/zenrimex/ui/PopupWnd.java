/*
 * Inflates a layout into a focusable popup of content size. show centers it over the activity's
 * decor view and dims that window to alpha 0.3. Dismissing the popup restores full brightness. The
 * result listener is only stored in a protected field for subclasses.
 */
package com.zenrimex.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zenrimex.core.R;

public class PopupWnd {
    protected PopupWindow mPopupWnd;
    protected View mPopupView;
    protected Activity mActivity;

    protected PopupResultListener mResultListener;

    public PopupWnd(Activity activity, int layout) {
        this.mActivity = activity;
        mPopupView= LayoutInflater.from(mActivity).inflate(layout,null);

        mPopupWnd=createPopupWindow(mPopupView);

    }

    PopupWindow createPopupWindow(View view){
        // The last argument makes the popup focusable, so it takes key and touch input while it is
        // shown.
        PopupWindow popwnd=new PopupWindow(view,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        popwnd.setOutsideTouchable(true);
        popwnd.setTouchable(true);
        // A transparent background drawable, which PopupWindow needs on older Android versions for
        // outside touches to dismiss it.
        popwnd.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popwnd.setAnimationStyle(R.style.DialogAnimation);

        //dismiss listener, change the original activity bk to full bright
        popwnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal sets alpha back to 1, whatever dim show applied.
                WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
                params.alpha = 1f;
                mActivity.getWindow().setAttributes(params);
            }
        });

        return popwnd;
    }
    public void show(){
        // The popup is shown first, then the activity window is dimmed. The matching restore
        // happens only in the dismiss listener.
        mPopupWnd.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.alpha = 0.3f;
        mActivity.getWindow().setAttributes(params);
    }

    public void setResultListener(PopupResultListener listener){
        this.mResultListener=listener;
    }
}
