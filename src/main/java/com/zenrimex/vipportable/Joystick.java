/*
 * On-screen thumbstick. Touch down and move place a head bitmap inside the circle of the base
 * bitmap and send the handler a Message whose what is the button id. Release snaps the head back
 * to the center and sends neutral values. Depending on the constructor flag, arg1 and arg2 carry
 * either x and y offsets scaled to ±32767 or direction codes with the dominant axis in arg1. All
 * offsets are measured from m_fcenterx and m_fcentery.
 */
package com.zenrimex.vipportable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

public class Joystick extends TransImageButton
{
	public final static byte ANALOG_LEFT =0;
	public final static byte ANALOG_RIGHT=1;
	public final static byte ANALOG_UP=2;
	public final static byte ANALOG_DOWN=3;
	public final static byte ANALOG_NONE=4;
	
	private float 	m_fheadpos_x;
	private float 	m_fheadpos_y;
	public Bitmap  	m_headbmp_normal=null;
	public Bitmap  	m_headbmp_down=null;
	public float	m_fcriticalvalue;//in analog mode, an offset on the minor axis at or below this value counts as no direction
	private	boolean	m_bAnalog;// false: axis values  true: direction codes
	float m_fcenterx;
	float m_fcentery;
	
	public Joystick(int nid, Handler handler,boolean bAnalogmode)
	{
		super(nid, handler);
		m_bAnalog=bAnalogmode;
	}

	public void ResetPos()
	{
		m_fheadpos_x=m_fcenterx;
		m_fheadpos_y=m_fcentery;
	}
	
	private void GetHeadPos(float x,float y)
	{
		float fdistance = (float) Math.sqrt((x - m_fcenterx)
				* (x - m_fcenterx) + (y - m_fcentery)
				* (y - m_fcentery));
		// Within the radius (half the base width) the head follows the finger; outside it, the
		// head is pulled onto the rim along the same line. Example: center (100,100), width 100,
		// touch at (200,100): distance 100, ft 0.5, head x = 0.5*200 + 0.5*100 = 150.
		if (fdistance <= m_bmp.getWidth()/2)
		{
			m_fheadpos_x = x;
			m_fheadpos_y = y;
		} else
		{
			float ft = (float) (m_bmp.getWidth()/ (2 * fdistance));
			m_fheadpos_x = ft * x - (ft - 1) * m_fcenterx;
			m_fheadpos_y = ft * y - (ft - 1) * m_fcentery;
		}
		Message msg = new Message();
		msg.what = m_iID;

		if (!m_bAnalog)
		{
			// The offset is divided by the radius and clamped to [-1,1], so the head at x 150 in
			// the example gives 1 and arg1 becomes 32767.
			float ftest=(m_fheadpos_x - m_fcenterx) / (m_bmp.getWidth() / 2);
			float fix=Math.abs(ftest);
			if(fix>1)
			{
				if(ftest>0)
					ftest=1;
				else
					ftest=-1;
			}

			msg.arg1 = (int) (32767 * ftest);

			// Y is divided by half the height, so a base shorter than it is wide lets the value
			// pass 1 before the clamp.
			ftest=(m_fheadpos_y - m_fcentery)
					/ (m_bmp.getHeight() / 2);
			fix=Math.abs(ftest);
			if(fix>1)
			{
				if(ftest>0)
					ftest=1;
				else
					ftest=-1;
			}
			msg.arg2 =(int) (32767 * ftest);
		} else// analog mode
		{
			float fx = m_fheadpos_x - m_fcenterx;
			float fy = m_fheadpos_y - m_fcentery;
			if (fx == 0 && fy == 0)
			{
				msg.arg1 = ANALOG_NONE;
				msg.arg2 = ANALOG_NONE;
			} else if (Math.abs(fx) > Math.abs(fy))
			{
				if (fx > 0)
					msg.arg1 = ANALOG_RIGHT;
				else
					msg.arg1 = ANALOG_LEFT;
				// The minor axis reports a direction only past m_fcriticalvalue, so a small drift
				// still yields a single direction.
				if (Math.abs(fy) > m_fcriticalvalue)
				{
					if (fy > 0)
						msg.arg2 = ANALOG_DOWN;
					else
						msg.arg2 = ANALOG_UP;
				} else
					msg.arg2 = ANALOG_NONE;
			} else
			{
				if (fy > 0)
					msg.arg1 = ANALOG_DOWN;
				else
					msg.arg1 = ANALOG_UP;
				if (Math.abs(fx) > m_fcriticalvalue)
				{
					if (fx > 0)
						msg.arg2 = ANALOG_RIGHT;
					else
						msg.arg2 = ANALOG_LEFT;
				} else
					msg.arg2 = ANALOG_NONE;
			}
		}

		if (m_handler != null)
			m_handler.sendMessage(msg);
	}
	
	@Override
	public Boolean IsPtIn(float x,float y) {
		
		// The hit area is the base bitmap's rectangle widened on each side by half the pressed
		// head's size, so touches on a head at the rim still count.
		return x>m_fposX-(m_headbmp_down.getWidth()/2)&&x<m_fposX+m_bmp.getWidth()+(m_headbmp_down.getWidth()/2)&&y>m_fposY-(m_headbmp_down.getHeight()/2)&&y<m_fposY+m_bmp.getHeight()+(m_headbmp_down.getHeight()/2);
	}
	
	
	@Override
	public Boolean UpdateView(Canvas canvas)
	{		
		super.UpdateView(canvas);
		if (m_bActive)
		{
			// Head bitmaps recycled by ResRelease are skipped rather than drawn.
			if(!m_headbmp_down.isRecycled())
			canvas.drawBitmap(m_headbmp_down,
					m_fheadpos_x-m_headbmp_down.getWidth()/2, m_fheadpos_y-m_headbmp_down.getHeight()/2, null);
		}else
		{
			if(!m_headbmp_normal.isRecycled())
			canvas.drawBitmap(m_headbmp_normal,
					m_fheadpos_x -m_headbmp_normal.getWidth()/2,
					 m_fheadpos_y -m_headbmp_normal.getHeight()/2,null);
		}
		return false;
	}

	@Override
	public void OnButtonDown(MotionEvent event,int ipointindex)
	{
		m_bActive = true;
		GetHeadPos(event.getX(ipointindex), event.getY(ipointindex));
	}

	@Override
	public void OnButtonUp(MotionEvent event,int ipointindex)
	{
		// The head returns to center, and the neutral value matches the mode: 0,0 for axis values
		// and ANALOG_NONE for direction codes.
		ResetPos();
		Message msg = new Message();
		msg.what = m_iID;
		if (!m_bAnalog)
		{
			msg.arg1 = 0;
			msg.arg2 = 0;
		} else
		{
			msg.arg1 = ANALOG_NONE;
			msg.arg2 = ANALOG_NONE;
		}
		if (m_handler != null)
			m_handler.sendMessage(msg);
		m_bActive = false;
	}

	@Override
	public void OnButtonMove(MotionEvent event,int ipointindex)
	{
		GetHeadPos(event.getX(ipointindex), event.getY(ipointindex));
	}

	@Override
	public void ResRelease() {
		// All three bitmaps are recycled; UpdateView checks isRecycled only for the two head
		// bitmaps.
		m_bmp.recycle();
		m_headbmp_down.recycle();
		m_headbmp_normal.recycle();
	}
}
