/*
 * Image view that lets the user draw freehand red strokes over its image and switches
 * ActivatableDrawable images on and off as they are set. handleTouch turns down, move and up
 * events into the start, extension and end of a Path kept in paths, and onDraw paints every stored
 * path over the image until clearPaths is called.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenrimex.graphics.ActivatableDrawable;

import java.util.ArrayList;
import java.util.List;

public class ImageViewEx extends AppCompatImageView
{

	/**
	 * One Path per stroke, in drawing order; currentPath is the stroke being extended.
	 */
	private List<Path> paths;
	private Path currentPath;
	private float lastX, lastY;
	private Paint paint;

	public ImageViewEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paths = new ArrayList<Path>();
		currentPath = null;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(0xFFFF0000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(1f * 5);
	}
	/**
	 * Walks nested LayerDrawables and toggles each ActivatableDrawable it finds; other drawables
	 * and null are left alone.
	 */
	private static void setActivatedRecursive(Drawable drawable, boolean activated)
	{
		if (drawable instanceof ActivatableDrawable)
		{
			((ActivatableDrawable) drawable).setActive(activated);
		}
		else if (drawable instanceof LayerDrawable)
		{
			final LayerDrawable layerDrawable = (LayerDrawable) drawable;
			final int n = layerDrawable.getNumberOfLayers();
			for (int i = 0; i < n; i++)
			{
				final Drawable d = layerDrawable.getDrawable(i);
				setActivatedRecursive(d, activated);
			}
		}
	}
	private void startStroke(float x,float y)
	{
		currentPath = new Path();
		currentPath.reset();
		currentPath.moveTo(x, y);
		lastX = x;
		lastY = y;
		// The path joins the list at once, so it is drawn while the finger is still moving.
		paths.add(currentPath);
	}
	private void continueStroke(float x,float y)
	{
		final float dx = Math.abs(x-lastX);
		final float dy = Math.abs(y-lastY);
		// Moves under 4 pixels on both axes are skipped. Example: with last (10,10), a move to
		// (20,10) adds a curve ending at (15,10) and sets last to (20,10).
		if((dx >= 4f||dy >= 4f) && currentPath != null)
		{
			// Smooth the stroke with a quadratic curve ending at the midpoint
			currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
	}
	private void finishStroke()
	{
		if (currentPath != null)
			currentPath.lineTo(lastX, lastY);
	}
	public void clearPaths()
	{
        paths.clear();
		invalidate();
	}
	public void handleTouch(MotionEvent event)
	{
		final int[] loc = new int[2];
		// The view's on-screen position is subtracted from the event coordinates, and points
		// outside 0..width by 0..height are dropped before any stroke step.
		getLocationOnScreen(loc);
        final float x = event.getX() - loc[0];
        final float y = event.getY() - loc[1];
		// Ignore touches outside this view
		if(x < 0 || y < 0 || x > getWidth() || y > getHeight())
            return;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				startStroke(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				continueStroke(x, y);
				break;
			case MotionEvent.ACTION_UP:
				finishStroke();
				break;
		}
		invalidate();
	}
	@Override
	protected void onDetachedFromWindow()
	{
		// Passing null deactivates the current image through setImageDrawable when the view leaves
		// the window.
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		for(Path path:paths)
		{
			canvas.drawPath(path, paint);
		}
	}
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		final Drawable old = getDrawable();
		super.setImageDrawable(drawable);
		setActivatedRecursive(drawable, true);
		setActivatedRecursive(old, false);
	}

}
