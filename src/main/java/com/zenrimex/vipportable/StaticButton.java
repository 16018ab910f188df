/*
 * Draws a button from two bitmaps, m_downbmp while pressed and m_bmp otherwise, with an optional
 * label centred on it, and reports presses to a Handler. A press sends message 256 and a release
 * sends 257, each with the button's id in arg1, and a press may also vibrate; moves are ignored.
 */
package com.zenrimex.vipportable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

public class StaticButton extends TransImageButton 
{
	public Bitmap m_downbmp = null;
	protected String m_sztext = null;
	protected Paint m_paint;
    /**
     * Without text no label is drawn, and the paint keeps its defaults.
     */
    public StaticButton(int nid, Handler handler)
    {
    	super(nid, handler);
    	m_paint = new Paint();
    }
    
	public StaticButton(int nid, Handler handler, String sztext) 
	{
		super(nid, handler);
		m_paint = new Paint();
		m_sztext = sztext;
		m_paint.setColor(0xFF08D8CC);
		m_paint.setAntiAlias(true);
		m_paint.setFakeBoldText(true);
		m_paint.setTextAlign(Paint.Align.CENTER);
		m_paint.setTextSize(29);
	}

	@Override
	public void ResRelease() 
	{
		// Both bitmaps must be set before this is called; UpdateView then skips any bitmap that
		// has been recycled.
		m_bmp.recycle();
		m_downbmp.recycle();
	}
	
	public void SetPaint(Paint paint)
	{
		// Copies the paint, so later changes to the caller's object do not affect this button.
		this.m_paint = new Paint(paint);
	}

	@Override
	public void OnButtonDown(MotionEvent event, int ipointindex) 
	{
		m_bActive = true;
		Message msg = new Message();
		msg.what = 256;
		msg.arg1 = this.m_iID;
		
		if (m_handler != null)
			m_handler.sendMessage(msg);

		if (m_bvibrate)
			KeyVibrate();
	}
	
	@Override
	public void OnButtonMove(MotionEvent event, int ipointindex) 
	{}//do nothing

	@Override
	public void OnButtonUp(MotionEvent event, int ipointindex) 
	{
		m_bActive = false;
		Message msg = new Message();
		msg.what = 257;
		msg.arg1 = this.m_iID;
		
		if (m_handler != null)
			m_handler.sendMessage(msg);
	}
	
    @Override
	public Boolean UpdateView(Canvas canvas) 
	{
    	if (m_bActive)
    	{
    		if (!m_downbmp.isRecycled())
    			canvas.drawBitmap(m_downbmp, m_fposX, m_fposY, null);
    	}
    	else
    	{
    		if (!m_bmp.isRecycled())
    			canvas.drawBitmap(m_bmp, m_fposX, m_fposY, null);
    	}
    	
    	// The label is placed from m_bmp's size even while pressed, and only the first line break
    	// splits it: a 200 x 100 bitmap at (10, 20) puts the lines' centres at x 110, with
    	// baselines at y 80 and 130.
    	if (m_sztext != null && !m_bmp.isRecycled())
    	{
    		int index = m_sztext.indexOf("\n");
    	    if (index != -1) 
    	    {
    	        String substr1 = m_sztext.substring(0, index);
    	        String substr2 = m_sztext.substring(index+1);
    		    canvas.drawText(substr1, m_fposX + m_bmp.getWidth() / 2, m_fposY + m_bmp.getHeight() / 2 + 10, m_paint);
    		    canvas.drawText(substr2, m_fposX + m_bmp.getWidth() / 2, m_fposY + m_bmp.getHeight() / 2 + 60, m_paint);
    	    } 
    	    else 
    	    {
    	    	canvas.drawText(m_sztext, m_fposX + m_bmp.getWidth() / 2, m_fposY + m_bmp.getHeight() / 2 + 10, m_paint);
    	    }
    	}
		return false;
	}
}
