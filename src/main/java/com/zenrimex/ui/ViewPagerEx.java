/*
 * ViewPager whose paging can be switched off and which reports taps through a separate click
 * listener. With paging disabled it neither intercepts nor handles touches and returns false, so
 * they pass on to other views.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewPagerEx extends ViewPager {
    private float downX;
    private float downY;
    private View.OnClickListener clickListener;
    private boolean pagingEnabled = true;
    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingEnabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    final float upX = ev.getX();
                    final float upY = ev.getY();
                    long time = ev.getEventTime() - ev.getDownTime();
                    // A short tap or a touch that barely moved counts as a click
                    if (time < 90 || Math.abs(upX - downX) < 10 && Math.abs(upY - downY) < 10) {
                        // Example: an up 120 ms after the down and 4 by 3 pixels away counts as a
                        // click, as does any up within 90 ms however far it moved; the listener
                        // receives a null View.
                        clickListener.onClick(null);
                    }
                    break;
            }

            // Paging still runs after a click is reported, so one tap can both fire the listener
            // and be handled by the pager.
            return super.onTouchEvent(ev);
        }

        return false;
    }

    @Override
    public void setOffscreenPageLimit(int go) {
        super.setOffscreenPageLimit(go);
    }

    public void setPageEnable(boolean pe) {
        pagingEnabled = pe;
    }

    public void setOnClickListenerEx(OnClickListener listener)
    {
        clickListener = listener;
    }
}
