/*
 * A Sprite that draws one of two bitmaps depending on its pressed flag, optionally with text over
 * it, and reports touches to a Handler. onTouchDown and onTouchUp flip pressed and post messages
 * whose what is 0x100 or 0x101 and whose arg1 is buttonId, so the next draw picks the matching
 * bitmap.
 */
package com.zenrimex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

public class ButtonSprite extends Sprite {

    public Bitmap pressedBitmap =null;
    String text = null;
    Paint p = new Paint();

    public ButtonSprite(int buttoId, Handler messageTarget)
    {
        super(buttoId,messageTarget);
    }

    @Override
    public Boolean draw(Canvas c)
    {
        // Stays null when the chosen bitmap is recycled, so nothing is drawn instead of drawing a
        // recycled bitmap.
        Bitmap memo = null;
        if(pressed) {
            if (!pressedBitmap.isRecycled())
                memo = pressedBitmap;
        }else
        {
            if (!bitmap.isRecycled())
                memo = bitmap;
        }
        if (memo != null)
            c.drawBitmap(memo,x,y,null);
        // Text is positioned from the normal bitmap's size, so it is skipped once that bitmap is
        // recycled. Only the first newline splits the text: for a 200x100 bitmap at (0,0), line
        // one goes at (100,60) and line two at (100,110).
        if(text!=null && !bitmap.isRecycled()) {
            int index = text.indexOf("\n");
            if(index != -1) {
                String str1 = text.substring(0, index);
                String str2 = text.substring(index + 1);
                c.drawText(str1,x+bitmap.getWidth()/2,y+bitmap.getHeight()/2+10,p);
                c.drawText(str2,x+bitmap.getWidth()/2,y+bitmap.getHeight()/2+60,p);
            }else {
                c.drawText(text,x+bitmap.getWidth()/2,y+bitmap.getHeight()/2+10,p);
            }
        }
        return false;
    }


    @Override
    public void onTouchDown(MotionEvent event,int pointerid)
    {
        pressed = true;
        Message msg = new Message();
        msg.what = 0x100;
        msg.arg1 = buttonId;
        if (messageTarget != null)
            messageTarget.sendMessage(msg);
        // Only the press vibrates; the release does not.
        if (vibrateEnabled)
            vibrate();
    }

    @Override
    public void recycle()
    {
        bitmap.recycle();
        pressedBitmap.recycle();
    }

    @Override
    public void onTouchUp(MotionEvent event,int pointerid)
    {
        pressed = false;
        Message msg = new Message();
        msg.what = 0x101;
        msg.arg1 = buttonId;
        if (messageTarget != null)
            messageTarget.sendMessage(msg);
    }
}
