/*
 * Turns touches inside a round pad into joystick messages and draws a knob at the stick position.
 * onTouchDown and onMove pass each touch point to updateStick, which clamps it to a circle of half
 * the bitmap width around centerX/centerY and posts a Message with what set to buttonId. onTouchUp
 * recentres the stick and posts a neutral message. Relative mode reports axis values scaled to
 * ±32767, and absolute mode reports direction codes 0 to 4.
 */
package com.zenrimex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

public class JoystickWidget extends Sprite {
    /**
     * Knob position in view coordinates; it is (0,0) until resetPosition or a touch sets it.
     */
    private float stickX, stickY;
    public float centerX, centerY;
    /**
     * Chooses the message encoding that updateStick and onTouchUp use; it is fixed at
     * construction.
     */
    private boolean absoluteMode;
    /**
     * Read only in absolute mode: the minor-axis offset must be larger than this many pixels to be
     * reported.
     */
    public float deadZone;

    public Bitmap normalBitmap = null;
    public Bitmap pressedBitmap = null;

    public JoystickWidget(int id, Handler messageTarget, boolean absoluteMode) {
        super(id, messageTarget);
        this.absoluteMode = absoluteMode;
    }

    private void updateStick(float x, float y) {
        float centerHitTest = (float) Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));
        // The radius is the integer half of the bitmap width, so an odd width rounds down.
        if (centerHitTest <= bitmap.getWidth() / 2) {
            stickX = x;
            stickY = y;
        } else {
            // Scale factor that pulls the point back onto the circle, since stickX = centerX +
            // althit*(x-centerX). With width 200, centre (100,100) and touch (300,100), the
            // distance is 200, althit is 0.5 and stickX becomes 200, exactly on the radius.
            float althit = bitmap.getWidth() / (centerHitTest * 2);
            stickX = althit * x - (althit - 1) * centerX;
            stickY = althit * y - (althit - 1) * centerY;
        }
        Message msg = new Message();
        msg.what = buttonId;
        if (absoluteMode == false) {
            // Relative mode divides the offset by half the width, clamps it to ±1 and scales it:
            // an offset of 50 with width 200 gives 0.5, so arg1 is 16383. The y axis uses half the
            // height.
            float xpercent = (stickX - centerX) / (bitmap.getWidth() / 2);
            if (Math.abs(xpercent) > 1.0f) {
                if (xpercent > 0) xpercent = 1.0f;
                else xpercent = -1.0f;
            }
            msg.arg1 = (int) (xpercent * 32767);
            float ypercent = (stickY - centerY) / (bitmap.getHeight() / 2);
            if (Math.abs(ypercent) > 1.0f) {
                if (ypercent > 0) ypercent = 1.0f;
                else ypercent = -1.0f;
            }
            msg.arg2 = (int) (ypercent * 32767);
        } else {
            float xoffset = stickX - centerX;
            float yoffset = stickY - centerY;

            // Absolute codes are 0 for negative x, 1 for positive x, 2 for negative y, 3 for
            // positive y and 4 for none. The larger offset fills arg1, and the other axis fills
            // arg2 only past deadZone. Equal nonzero offsets take the y branch.
            if (xoffset == 0.0f && yoffset == 0.0f) {
                msg.arg1 = 4;
                msg.arg2 = 4;
            } else if (Math.abs(xoffset) > Math.abs(yoffset)) {
                if (xoffset > 0) msg.arg1 = 1; //right
                else msg.arg1 = 0; //left

                if (Math.abs(yoffset) > deadZone) {
                    if (yoffset > 0) msg.arg2 = 3;
                    else msg.arg2 = 2;
                } else {
                    msg.arg2 = 4;
                }
            } else {
                if (yoffset > 0) msg.arg1 = 3;
                else msg.arg1 = 2;
                if (Math.abs(xoffset) > deadZone) {
                    if (xoffset > 0) msg.arg2 = 1; //right
                    else msg.arg2 = 0; //left
                } else {
                    msg.arg2 = 4;
                }
            }
        }
        // With no target the stick still moves; only the message is dropped.
        if (messageTarget != null)
            messageTarget.sendMessage(msg);
    }

    @Override
    public Boolean hitTest(float x, float y) {
        // The hit box is the bitmap rectangle at (x, y), padded on each side by half the pressed
        // knob's size, so pressedBitmap must be non-null.
        if (x > this.x - pressedBitmap.getWidth() / 2 && x < this.x + bitmap.getWidth() + pressedBitmap.getWidth() / 2 && y > this.y - pressedBitmap.getHeight() / 2 && y < this.y + bitmap.getHeight() + pressedBitmap.getHeight() / 2)
            return true;
        return false;
    }

    @Override
    public Boolean draw(Canvas canvas) {
        super.draw(canvas);
        // The knob is drawn centred on the stick, and a recycled knob bitmap is skipped. The
        // method always returns false.
        if (pressed) {
            if (pressedBitmap.isRecycled() == false) {
                canvas.drawBitmap(pressedBitmap, stickX - pressedBitmap.getWidth() / 2, stickY - pressedBitmap.getHeight() / 2, null);
            }
        } else {
            if (normalBitmap.isRecycled() == false) {
                canvas.drawBitmap(normalBitmap, stickX - normalBitmap.getWidth() / 2, stickY - normalBitmap.getHeight() / 2, null);
            }
        }
        return false;
    }

    public void resetPosition() {
        stickX = centerX;
        stickY = centerY;
    }

    @Override
    public void onTouchDown(MotionEvent event, int index) {
        // Only a down sets pressed; onMove moves the stick without changing it.
        pressed = true;
        updateStick(event.getX(index), event.getY(index));
    }

    @Override
    public void recycle() {
        // All three bitmaps must be non-null when this runs.
        bitmap.recycle();
        pressedBitmap.recycle();
        normalBitmap.recycle();
    }

    @Override
    public void onTouchUp(MotionEvent event, int index) {
        // The neutral message matches what each mode reports at the centre: zero on both axes, or
        // code 4 on both.
        resetPosition();
        Message msg = new Message();
        msg.what = buttonId;
        if (absoluteMode == false) {
            msg.arg1 = 0;
            msg.arg2 = 0;
        } else {
            msg.arg1 = 4;
            msg.arg2 = 4;
        }
        if (messageTarget != null)
            messageTarget.sendMessage(msg);
        // pressed is cleared after the message is sent, so the next draw shows the normal knob.
        pressed = false;
    }

    public void onMove(MotionEvent event, int index) {
        updateStick(event.getX(index), event.getY(index));
    }
}
