/*
 * A SurfaceView whose only added behavior is returning a KeyInputConnection when the system asks
 * for an input connection; the four constructors pass straight through to SurfaceView.
 */
package com.zenrimex.utilitytools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenrimex.ui.KeyInputConnection;

public class RemoteScreenSurfaceView extends SurfaceView{

	public RemoteScreenSurfaceView(Context context) {
		super(context);
	}

	public RemoteScreenSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RemoteScreenSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public RemoteScreenSurfaceView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	/**
	 * Builds a new KeyInputConnection on each call, with this view and false; outAttrs is left
	 * unchanged.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		
		return new KeyInputConnection(this, false);
	}

}
