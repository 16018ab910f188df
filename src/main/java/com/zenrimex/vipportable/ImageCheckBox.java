/*
 * A StaticButton that keeps a checked flag and draws its down bitmap while checked and its normal
 * bitmap otherwise, then draws its label over the top. Nothing in this class changes the flag on
 * touch, because OnButtonUp only calls the parent; callers set it through setChecked.
 */
package com.zenrimex.vipportable;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;

public class ImageCheckBox extends StaticButton {

	private boolean m_bcheck=false;
	public ImageCheckBox(int nid,Handler handler,String sztext) {
		super(nid, handler,sztext);
	}
	@Override
	public Boolean UpdateView(Canvas canvas) {
		

		if (m_bcheck)
		{
			if (!m_downbmp.isRecycled()){
				canvas.drawBitmap(m_downbmp, (float)m_fposX,(float) m_fposY, null);
			}
		}
		else {
			if (!m_bmp.isRecycled()){
				canvas.drawBitmap(m_bmp, (float)m_fposX,(float) m_fposY, null);
			}			
		}
		
		
		// The label is placed using m_bmp's size even when m_downbmp was drawn, so it is skipped
		// once m_bmp has been recycled.
		if (m_sztext==null||m_bmp.isRecycled())
		{
			return false;
		}
		int iindex=m_sztext.indexOf("\n");
		
		if (iindex!=-1)
		{
			String szbottom=m_sztext.substring(0, iindex);
			String sztop=m_sztext.substring(iindex+1);
			

			canvas.drawText(szbottom, (float)m_fposX+m_bmp.getWidth()/2, (float)m_fposY+m_bmp.getHeight()/2+7, m_paint);
			canvas.drawText(sztop, (float)m_fposX+m_bmp.getWidth()/2, (float)m_fposY+m_bmp.getHeight()/2+45, m_paint);

		}
		else {
            canvas.drawText(m_sztext, (float)m_fposX+m_bmp.getWidth()/2, (float)m_fposY+m_bmp.getHeight()/2+7, m_paint);
		}
		// Every path in this method returns false.
		return false;
	}
	@Override
	public void OnButtonUp(MotionEvent event,int ipointindex) {
		super.OnButtonUp(event,ipointindex);

	}
	public boolean IsCheck()
	{
		return m_bcheck;
	}
	public void setChecked(boolean bcheck)
	{
		m_bcheck=bcheck;
	}
}
