/*
 * Moves the touched view so that the point first pressed stays under the finger, using the press
 * offset inside the view and the finger's screen position.
 */
package com.zenrimex.layout;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view along with the finger.
 */
public final class DragTouchListener implements View.OnTouchListener {
    /**
     * Where the press landed inside the view. It is -1 until the first press and is reset on each
     * press.
     */
    private float downX=-1.0F;
    private float downY=-1.0F;

    @Override
    public boolean onTouch( View v,  MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        switch(event.getActionMasked()) {
            case 0:
                this.downX = event.getX();
                this.downY = event.getY();
                break;
            // The view's position is the finger's screen position minus the press offset. A press
            // 30px into the view, with the finger now at raw x 200, puts the view at x 170.
            case 2:
                v.setX(x - this.downX);
                v.setY(y - this.downY);
        }

        // Every event is consumed, so the view keeps getting the move events that follow a press.
        return true;
    }


}
