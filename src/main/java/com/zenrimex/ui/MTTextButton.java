package com.zenrimex.ui;

import android.content.Context;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A text button driven by the multi-touch engine instead of ordinary touch events.
 */
public class MTTextButton extends AppCompatButton implements TouchTarget {

    private TouchListener eventListener = null;
    /**
     * Static: shared by all MTTextButtons and configured apart from MTImageButton.
     */
    private static Vibrator vibrator = null;
    private static boolean hapticEnabled = true;

    private void vibrate()
    {
        if (vibrator != null)
        {
            // A 20 ms pulse marks a press.
            vibrator.vibrate(20);
        }
    }

    /**
     * Create a new MTTextButton. This constructor is called when using
     * this View in an XML layout.
     *
     * @param context
     *            The context used to run this View instance
     * @param attrs
     *            Any XML attributes set on this tag
     */
    public MTTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keys share their row by weight: a button's own padding would leave a narrow key no room
        // for its label.
        setPadding(0, 0, 0, 0);
    }
    public static void configureHaptics(Context context,boolean isHapticOn)
    {
        if (vibrator == null)
        {
            // Fetched once; later calls change only whether the button vibrates.
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        hapticEnabled = isHapticOn;
    }
    /**
     * Window coordinates are expected; points exactly on an edge count as outside.
     */
    @Override
    public boolean hitTest(float x, float y) {
        // Find the location of this View
        int[] qv = new int[2];
        getLocationInWindow(qv);

        // Do a hit test and return the result
        if(x > qv[0] && x < qv[0] + getWidth()
                && y > qv[1] && y < qv[1] + getHeight())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void setOnEventListener(TouchListener listener) {
        eventListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Check for a "press" starting to happen
        if (pressed) {
            // Fires only when the button goes from released to pressed, so repeated calls give a
            // single onPress and one vibration.
            if (!isPressed() && eventListener != null) {
                eventListener.onPress();
                if (hapticEnabled)
                    vibrate();
            }
        } // Check for a "release" starting to happen
        else if (isPressed()) {
            if (eventListener != null) {
                eventListener.onRelease();
            }
        }
        // Allow customary Button behavior to carry out
        super.setPressed(pressed);
    }

    /**
     * Override the normal touch handling. This View doesn't respond to
     * traditional single touch events and will instead allow the multi-touch
     * engine to provide all events and processing.
     *
     * @param ev The motion event to be handled
     * @return True if the event was consumed and should be ignored by parent
     * Views
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Ordinary touch events are consumed and ignored; pressed state comes from the multi-touch
        // engine.
        return true;
    }

}
