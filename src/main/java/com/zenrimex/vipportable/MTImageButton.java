/*
 * Image button whose press state is driven from outside instead of by its own touch handling. A
 * caller hit-tests window coordinates with IsPtIn and calls setPressed, which reports down/up
 * transitions to the listener and can buzz a shared vibrator. The button also supplies an input
 * connection that sends committed text to HelperClass.pastTxt and turns Enter/Backspace releases
 * into ZenrimexKeyboard events.
 */
package com.zenrimex.vipportable;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageButton;

import com.zenrimex.devices.ZenrimexKeyboard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MTImageButton extends ImageButton implements MTButton {
	/**
	 * Static, so every MTImageButton shares it; MTTextButton keeps its own copy.
	 */
	private static Vibrator m_vib = null;
	private static boolean m_bvibrate = true;

	public MTImageButton(Context context) {
		super(context);
	}

	public MTImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MTImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The system service is fetched only on the first call; later calls only change the vibrate
	 * flag.
	 */
	public static void SetVibrator(Context con, boolean bvibrate) {
		if (m_vib == null)
			m_vib = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
		m_bvibrate = bvibrate;
	}

	// do not use standard button touch handler
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every event without calling super keeps the view from changing its own pressed
		// state.
		return true;
	}

	@Override
	public boolean IsPtIn(float x, float y) {
		int[] location = new int[2];
		this.getLocationInWindow(location);
		// The strict bounds exclude edges: with left 100 and width 50, x=100 and x=150 miss while
		// x=120 hits.
		return x > location[0] && x < location[0] + this.getWidth() && y > location[1] && y < location[1] + this.getHeight();
	}

	private MTButtonEventListener m_listener = null;

	@Override
	public void setPressed(boolean bpressed) {
		// The listener runs before super.setPressed, so isPressed() still shows the old state;
		// only real transitions fire, and repeating the same value fires nothing.
		if (bpressed == true) {
			if (!isPressed() && m_listener != null) {
				m_listener.OnDown();
				if (m_bvibrate)
					this.KeyVibrate();
			}
		} else {
			if (isPressed() && m_listener != null)
				m_listener.OnUp();
		}
		super.setPressed(bpressed);
	}

	private void KeyVibrate() {
		if (m_vib != null)
			m_vib.vibrate(20);
	}

	@Override
	public void setOnEventListener(MTButtonEventListener listener) {
		m_listener = listener;
	}

	public class InputView extends BaseInputConnection {
		private ZenrimexKeyboard m_kb;

		public InputView(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
			m_kb = new ZenrimexKeyboard();
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			try {
				// Java's "UTF-16" charset writes big-endian bytes with a leading byte-order mark.
				HelperClass.pastTxt(text.toString().getBytes("UTF-16"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			// Acts only on key release, sending a full press/release pair for each key.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_ENTER:
					m_kb.Event(40, true);	// Enter
					m_kb.Event(40, false);
					break;

				case KeyEvent.KEYCODE_DEL:
					m_kb.Event(42, true);	// Backspace
					m_kb.Event(42, false);
					break;
				}
			}
			// The event still reaches the base connection after the keyboard events.
			return super.sendKeyEvent(event);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new InputView(this, false);
	}
}
