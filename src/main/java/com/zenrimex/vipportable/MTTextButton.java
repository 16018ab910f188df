/*
 * Text-button twin of MTImageButton: touches are ignored, and press state comes from setPressed,
 * which fires OnDown/OnUp on transitions and vibrates for 20 ms on press. It has no input
 * connection.
 */
package com.zenrimex.vipportable;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class MTTextButton extends Button implements MTButton
{
	/**
	 * Static per class, so one SetVibrator call affects every MTTextButton but no MTImageButton.
	 */
	private static Vibrator m_vib=null;
	private static boolean m_bvibrate=true;

	public MTTextButton(Context context) {
		super(context);
	}
	
	public MTTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MTTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public static void SetVibrator(Context con, boolean bvibrate)
	{
		if(m_vib==null)
			m_vib = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
		m_bvibrate = bvibrate;
	}
	
	//do not use standard button touch handler
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}
	
	public boolean IsPtIn(float x, float y)
	{
		int[] location = new int[2]; 
		this.getLocationInWindow(location);
		// Uses window coordinates; points on an edge count as outside.
		return x>location[0] && x<location[0]+getWidth()
				&& y>location[1] && y<location[1]+getHeight();
	}

	private MTButtonEventListener m_listener=null;
	@Override
	public void setPressed(boolean bpressed)
	{
		// Checked before super.setPressed so isPressed() gives the prior state; calls that repeat
		// the same value fire nothing.
		if(bpressed==true)
		{
			if(!isPressed() && m_listener!=null)
			{
				m_listener.OnDown();
				if(m_bvibrate)
					this.KeyVibrate();
			}
		}
		else
		{
			if(isPressed() && m_listener!=null)
				m_listener.OnUp();
		}
		super.setPressed(bpressed);
	}
	
	private void KeyVibrate()
	{
		if(m_vib!=null) m_vib.vibrate(20);
	}

	public void setOnEventListener(MTButtonEventListener listener)
	{
		m_listener = listener;
	}
}
