package com.zenrimex.ui;

import android.content.Context;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * An image button driven by the multi-touch engine instead of ordinary touch events.
 */
public class MTImageButton extends AppCompatImageButton implements TouchTarget {

	private TouchListener eventListener = null;
	/**
	 * vibrator and hapticEnabled are static, so one configureHaptics() call applies to every
	 * MTImageButton. MTTextButton keeps its own copies.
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
	 * Create a new MTImageButton. This constructor is called when using
	 * this View in an XML layout.
	 * 
	 * @param context
	 *            The context used to run this View instance
	 * @param attrs
	 *            Any XML attributes set on this tag
	 */
	public MTImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keys share their row by weight: a button's own padding would shrink a narrow key's
		// image to a dot.
		setPadding(0, 0, 0, 0);
	}
	public static void configureHaptics(Context context,boolean isHapticOn)
	{
		if (vibrator == null)
		{
			// The Vibrator is fetched only on the first call; later calls change only the haptic
			// flag.
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		hapticEnabled = isHapticOn;
	}
	/**
	 * x and y are window coordinates. Points exactly on an edge count as outside.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		// Find the location of this View
		int[] qv = new int[2];
		getLocationInWindow(qv);

		// Do a hit test and return the result
		return  x > qv[0] && x < qv[0] + getWidth()
		   && y > qv[1] && y < qv[1] + getHeight();
	}

	@Override
	public void setOnEventListener(TouchListener listener) {
		eventListener = listener;
	}

	@Override
	public void setPressed(boolean pressed) {
		// Check for a "press" starting to happen
		if (pressed) {
			// The listener fires only when the state actually changes, so repeated
			// setPressed(true) calls give a single onPress and vibration.
			if (!isPressed() && eventListener != null) {
				eventListener.onPress();
				if (hapticEnabled)
					vibrate();
			}
			// Check for a "release" starting to happen
		} else if (isPressed()) {
			if (eventListener != null) {
				eventListener.onRelease();
			}
		}
		// Allow customary Button behavior to carry out
		super.setPressed(pressed);
	}

	/**
	 * Return a custom InputConnection for this View.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new KeyInputConnection(this, false);
	}

	/**
	 * Override the normal touch handling. This View doesn't respond to
	 * traditional single touch events and will instead allow the multi-touch
	 * engine to provide all events and processing.
	 * 
	 * @param ev
	 *            The motion event to be handled
	 * @return True if the event was consumed and should be ignored by parent
	 *         Views
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every touch is swallowed so that presses arrive only through setPressed from the
		// multi-touch engine.
		return true;
	}
}
