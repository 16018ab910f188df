/*
 * A base class for bitmaps placed at x, y that can hit-test and draw themselves; touch handling
 * and recycling are left to subclasses. One Vibrator and one on/off flag are shared by all sprites
 * and set through setVibrateEnabled.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;

public abstract class Sprite {
    public Bitmap bitmap = null;
    public float x;
    public float y;
    int buttonId=0;
    Handler messageTarget = null;
    public Boolean pressed=false;
    public int state = 0;

    /**
     * Fetched on the first setVibrateEnabled call; until then vibrate does nothing.
     */
    private static Vibrator vibrator=null;
    static boolean vibrateEnabled = true;

    Sprite(int id,Handler target){
        buttonId=id;
        messageTarget=target;
    }
    Sprite(){
    }

    public static Bitmap loadBitmap(Context context,int resId)
    {
        BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and drops alpha.
        mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mBitmapOptions.inPurgeable = true;
        mBitmapOptions.inInputShareable = true;
        return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, mBitmapOptions);
    }

    public static void setVibrateEnabled(Context context, boolean e)
    {
        if (vibrator == null)
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrateEnabled = e;
    }

    public static void vibrate()
    {
        if (vibrator != null)
        {
            if (vibrateEnabled)
                vibrator.vibrate(20);
        }
    }


    /**
     * Edges count as misses: a sprite at x 10 with a 100-pixel-wide bitmap is hit only for 10 < x
     * < 110.
     */
    public Boolean hitTest(float x, float y)
    {	return (x>this.x&&x<this.x+bitmap.getWidth() && y>this.y&&y<this.y+bitmap.getHeight());
    }


    /**
     * Always returns false; a recycled bitmap is skipped rather than drawn.
     */
    public Boolean draw(Canvas c)
    {
        if (!bitmap.isRecycled())
            c.drawBitmap(bitmap,x,y,null);
        return false;
    }

    public abstract void onTouchDown(MotionEvent event,int pointerid);

    public abstract void onTouchUp(MotionEvent event,int pointerid);

    public abstract void recycle();
}
