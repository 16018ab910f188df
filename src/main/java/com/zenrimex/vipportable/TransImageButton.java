/*
 * Abstract base for on-screen touch buttons drawn from a bitmap at a float position. Subclasses
 * handle down, move and up touch events with the pointer index and release their own resources.
 * UpdateView draws the bitmap and IsPtIn hit-tests against its bounds, so m_bmp and the position
 * must be set before either is used. The vibrator and its enable flag are static and shared by
 * every button. SetVibrator must run once before KeyVibrate does anything.
 */
package com.zenrimex.vipportable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;

public abstract class TransImageButton {

	/**
	 * Must be non-null before UpdateView or IsPtIn, because both dereference it without a check.
	 */
	public Bitmap m_bmp = null;	
	protected float			m_fposX;
	protected float			m_fposY;
	protected int			m_iID = 0;
	protected Handler		m_handler = null;
	
	protected static Vibrator	m_vib = null;		///< 振动器用于为按键提供振动反馈
	protected static boolean	m_bvibrate = true;	///< 是否允许按键震动
	
	public Boolean		m_bActive = false;		///< Active表示正在操作该按钮, 例如正在按A键
	public int			m_iPointerIndex = 0;	///< 该按钮正在被哪个pointer使用, 只有active == true时才有效
	
	
	
	protected static  final int	MSG_BUTTONDOWN		= 0x100;
	protected static  final	int	MSG_BUTTONUP		= 0x101;
	protected static  final	int	MSG_ROTATE			= 0x102;
	protected static  final	int	MSG_SLIDERCHANGE	= 0x103;

	public TransImageButton()
	{
		
	}
	
	/**
	 * @param nid
	 *            表示按钮的ID
	 * @param handler
	 *            表示按钮的消息句柄
	 */
	public TransImageButton(int nid, Handler handler) {
		m_iID = nid;
		m_handler = handler;
	};

	/**
	 * 释放按钮所使用的资源
	 */
	public abstract void ResRelease();

	public abstract void OnButtonDown(MotionEvent event, int index);

	public abstract void OnButtonMove(MotionEvent event, int index);

	public abstract void OnButtonUp(MotionEvent event, int index);

	/**
	 * @param canvas
	 * 在canvas上更新图片
	 */
	public Boolean UpdateView(Canvas canvas) {
		// A recycled bitmap is skipped, since drawing one throws; the method returns false whether
		// or not it drew.
		if (!m_bmp.isRecycled()) {
			canvas.drawBitmap(m_bmp, m_fposX, m_fposY, null);
		}

		return false;
	}

	/**
	 * @param fx
	 * @param fy
	 * @return 根据点是否在图片里判断点是否在按钮里
	 */
	public Boolean IsPtIn(float fx, float fy) {
		// Strict comparisons exclude the edges: at position (10,10) with a 50x40 bitmap, x must
		// lie strictly between 10 and 60, so a touch at x=10 is outside.
		return ((fx > m_fposX) && (fx < (m_fposX + m_bmp.getWidth()))
				&& (fy > m_fposY) && (fy < (m_fposY + m_bmp.getHeight())));
	}

	/**
	 * @param context
	 * @param bvibrate
	 * 设置震动器
	 */
	public static void SetVibrator(Context context, boolean bvibrate) {
		// The system vibrator is looked up only on the first call, but the enable flag is
		// overwritten on every call.
		if (m_vib == null)
			m_vib = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		m_bvibrate = bvibrate;
	}

	/**
	 * @param context
	 * @param resId
	 * @return 根据资源id加载位图
	 */
	public static Bitmap ReadBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel and no alpha, halving memory against ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		return BitmapFactory.decodeStream(context.getResources()
				.openRawResource(resId), null, opt);
	}

	/**
	 * 按键震动
	 */
	public static void KeyVibrate() {
		// Vibrates for 20 ms, and only once SetVibrator has stored a vibrator and vibration is
		// enabled.
		if (m_vib != null)
			if (m_bvibrate == true)
				m_vib.vibrate(20);
	}

};
