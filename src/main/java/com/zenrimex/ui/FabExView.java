/*
 * Floating action button that can be dragged around inside its parent and still reports a tap as a
 * click. At ACTION_DOWN onTouch records the finger's raw position and its offset from the button.
 * On ACTION_MOVE it moves the button after the finger, clamped to the parent's bounds. At
 * ACTION_UP it uses the distance from the down point to choose between click and drag.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;

public final class FabExView extends FloatingActionButton implements View.OnTouchListener {
    private float downRawX;
    private float downRawY;
    /**
     * Difference between the button's position in its parent and the raw screen touch at
     * ACTION_DOWN; adding it to a later raw touch keeps the grabbed point under the finger while
     * the parent stays still.
     */
    private float offsetX;
    private float offsetY;

    public FabExView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {

        if (e != null && e.getAction() == MotionEvent.ACTION_DOWN) {
            Log.e("ds", "ACTION_DOWN ");
            downRawX = e.getRawX();
            downRawY = e.getRawY();
            offsetX = this.getX() - e.getRawX();
            offsetY = this.getY() - e.getRawY();

            return true;
        } else if (e != null && e.getAction() == MotionEvent.ACTION_MOVE) {
            ViewParent parent = getParent();
            if (!(parent instanceof View)) {
                return super.onTouchEvent(e);
            }
            View parentView = (View) parent;

            // Example: a button at x 100 touched at raw 150 gives an offset of -50, so a move to
            // raw 230 places it at 180.
            float newX = e.getRawX() + offsetX;
            newX = Math.max(0f, newX); // Don't allow the FAB past the left hand side of the parent
            // With a parent 1080 wide and a button 168 wide, x is held within 0..912.
            newX = Math.min(parentView.getWidth() - this.getWidth(), newX); // Don't allow the FAB past the right hand side of the parent

            float newY = e.getRawY() + offsetY;
            newY = Math.max(0f, newY); // Don't allow the FAB past the top of the parent
            newY = Math.min(parentView.getHeight() - this.getHeight(), newY); // Don't allow the FAB past  the bottom of the parent

            // A duration of 0 makes the button jump straight to the new position on each move
            // event.
            ViewPropertyAnimator animator = this.animate();
            if (animator != null) {
                animator
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start();
            }
            Log.e("ds", "ACTION_MOVE " + newX + ", " + newY);

            return true;
        } else if(e != null && e.getAction() == MotionEvent.ACTION_UP)
        {
            float upRawX = e.getRawX();
            float upRawY = e.getRawY();
            float upDX = upRawX - downRawX;
            float upDY = upRawY - downRawY;
            Log.e("ds", "ACTION_UP, " + Math.abs(upDX) + ", " + Math.abs(upDY));
            // Travel under 10 pixels on both axes counts as a tap; otherwise the up event ends a
            // drag and is consumed without a click.
            if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10)
            { // A click
                Log.e("ds", "performClick");
                return performClick();
            }
            else
            { // A drag
                return true;
            }
        }
        else {
            return super.onTouchEvent(e);
        }
    }
}
