/*
 * Turns vertical finger drags on a control into mouse-wheel reports sent through ControlView's
 * shared slider state. Each move event that travels past a 2dp threshold sends one wheel step
 * whose sign is opposite to the drag direction. Lifting a finger sends an all-zero report. In edit
 * mode, touches go to ControlView's own handling instead.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;

import com.zenrimex.core.R;
import com.zenrimex.util.AppUtils;

public final class ScrollBarView extends ControlView {
    /** Where the finger was at the last event, so each move is measured from there. */
    private float lastY;

    public ScrollBarView(Context context, float left, float top, float right, float bottom) {
        super(context, left, top, right, bottom);


        // API 21 and up loads the drawable directly. Older versions go through ResourcesCompat
        // with no theme.
        if (Build.VERSION.SDK_INT >= 21) {
            setBackgroundResource(R.drawable.scroll_bar);
        } else {
            Resources resources = getResources();
            int id = R.drawable.scroll_bar;
            Resources.Theme theme = null;
            setBackgroundDrawable((Drawable) android.support.v4.content.res.ResourcesCompat.getDrawable(resources, id, theme));
        }

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // While the layout is being edited, no reports are sent and ControlView handles the touch.
        if (this.isEditing()) {
            return super.dispatchTouchEvent(event);
        }


        if (event != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    // Clears all buttons and the wheel, so no scroll value stays set after a
                    // finger lifts.
                    ControlView.getSliderState().setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0);
                    break;
                }
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getY(0);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // One wheel step per move of more than 2dp since the last event
                    float verticalScrollOffset = event.getY(0) - lastY;
                    lastY = event.getY(0);
                    byte vertical = 0;

                    // Example: with the threshold at 4px, moving from y=100 to y=110 gives +10, so
                    // vertical is -1. Moving from 100 to 97 gives -3, which is inside the
                    // threshold, so nothing is sent. lastY is updated either way, so a drag slower
                    // than the threshold per event never scrolls.
                    if (verticalScrollOffset > AppUtils.dpToPx(getContext(), 2f)) {
                        vertical = -1;
                    } else if (verticalScrollOffset < -AppUtils.dpToPx(getContext(), 2f)) {
                        vertical = 1;
                    } else
                        return true;

                    ControlView.getSliderState().setMouseReport(false, false, false, (byte) 0, (byte) 0, vertical);
                    break;
                }
            }
            return true;
        }

        // Null events skip reporting and go to the default dispatch.
        return super.dispatchTouchEvent(event);
    }

}
