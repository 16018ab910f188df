/*
 * Draws a one-axis slider as a bar bitmap and a thumb bitmap inside a square view whose side is
 * the bar's diagonal, so the bar fits at any rotation. Sizes and center are fractions of the
 * parent MRatioLayout, and refreshSize turns them into pixels, the view's fractional bounds and
 * the two matrices that onDraw uses. A touch is projected onto the rotated bar to get a progress
 * in -1..1, which is sent as an axis event and moves the thumb. Lifting the finger returns the
 * progress to 0.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.zenrimex.utilities.MBitmapUtils;

import org.xmlpull.v1.XmlSerializer;

public class MSlider extends MControl {
    protected int axisType = 4;

    /**
     * refreshSize and onDraw dereference both bitmaps, so both images must be set before the first
     * layout.
     */
    Bitmap barBitmap;
    Bitmap thumbBitmap;
    /**
     * These are derived by refreshSize; diameterInPixel is the bar's diagonal and also the side of
     * the square view.
     */
    float barWidthInPixel;
    float barHeightInPixel;
    float diameterInPixel;
    float thumbWidthInPixel;
    float thumbHeightInPixel;


    float centerX = 0.5f;
    float centerY = 0.5f;
    public float barWidth = 0.3f;
    public float barHeight = 0.03f;
    public float thumbWidth = 0.05f;
    public float thumbHeight = 0.0925f;

    /**
     * Degrees, clockwise on screen, applied about the view's center; fingerMove picks the progress
     * sign by whether this is at most 180.
     */
    float sliderRotation = 0;
    Matrix barMatrix;
    Matrix thumbMatrix;
    /**
     * These are used until refreshSize finds a parent, including as the decode target size in
     * setBarImage and setThumbImage.
     */
    float parentWidth = 1280;
    float parentHeight = 1024;

    public void setBarImage(int barid) {
        barBitmap = MBitmapUtils.decodeSampledBitmapFromResource(getResources(), barid,
                (int) (barWidth * parentWidth), (int) (barHeight * parentHeight));
    }

    public void setThumbImage(int id) {
        thumbBitmap = MBitmapUtils.decodeSampledBitmapFromResource(getResources(), id,
                (int) (thumbWidth * parentWidth), (int) (thumbHeight * parentHeight));
    }

    public void setCenterPosition(float cx, float cy) {
        centerX = cx;
        centerY = cy;
        refreshSize();
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float value) {
        barWidth = value;
        refreshSize();
    }

    public float getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(float value) {
        barHeight = value;
        refreshSize();
    }


    public float getThumbWidth() {
        return thumbWidth;
    }

    /**
     * Unlike the bar setters, the thumb setters do not call refreshSize, so the new size appears
     * only at the next call, for example from onLayout or fingerMove.
     */
    public void setThumbWidth(float value) {
        thumbWidth = value;
    }

    public float getThumbHeight() {
        return thumbHeight;
    }

    public void setThumbHeight(float value) {
        thumbHeight = value;
    }

    public float getSliderRotation() {
        return sliderRotation;
    }

    public void setSliderRotation(float value) {
        sliderRotation = value;
        refreshSize();
    }

    /**
     * Example with a 1280 by 1024 parent: the bar is 384 by 30.72 px and its diagonal is about
     * 385.2 px, so the view is about 0.301 of the parent's width and 0.376 of its height, centered
     * on centerX, centerY.
     */
    public void refreshSize() {
        // The cast requires the parent to be an MRatioLayout; with no parent the last known size
        // stays in use.
        MRatioLayout parent = (MRatioLayout) getParent();
        if (parent != null) {
            parentWidth = parent.getWidth();
            parentHeight = parent.getHeight();
        }

        barWidthInPixel = parentWidth * barWidth;
        barHeightInPixel = parentHeight * barHeight;

        diameterInPixel = (float) Math.sqrt(barWidthInPixel * barWidthInPixel + barHeightInPixel * barHeightInPixel);
        width = diameterInPixel / parentWidth;
        height = diameterInPixel / parentHeight;

        x = centerX - width / 2.0f;
        y = centerY - height / 2.0f;

        barMatrix.reset();
        // Scale, then center, then rotate: each post step applies after the previous one, so this
        // order puts the bar in the middle of the square before turning it.
        barMatrix.postScale(barWidthInPixel / barBitmap.getWidth(), barHeightInPixel / barBitmap.getHeight());
        barMatrix.postTranslate((diameterInPixel - barWidthInPixel) / 2.0f, (diameterInPixel - barHeightInPixel) / 2.0f);
        barMatrix.postRotate(sliderRotation, diameterInPixel / 2.0f, diameterInPixel / 2.0f);

        thumbWidthInPixel = parentWidth * thumbWidth;
        thumbHeightInPixel = parentHeight * thumbHeight;
        thumbMatrix.reset();
        thumbMatrix.postScale(thumbWidthInPixel / thumbBitmap.getWidth(), thumbHeightInPixel / thumbBitmap.getHeight());
        // The thumb slides along the unrotated bar by curProgress times half the free travel; a 64
        // px thumb on a 384 px bar moves (384 - 64) / 2 = 160 px each way at ±1.
        thumbMatrix.postTranslate((diameterInPixel - thumbWidthInPixel) / 2.0f + curProgress * (barWidthInPixel - thumbWidthInPixel) / 2.0f, (diameterInPixel - thumbHeightInPixel) / 2.0f);
        thumbMatrix.postRotate(sliderRotation, diameterInPixel / 2.0f, diameterInPixel / 2.0f);

    }


    public void setAxis(int type) {
        axisType = type;
    }

    public int getAxisType() {
        return axisType;
    }

    /**
     * In edit mode the base class handles touches; otherwise every event is consumed, and cancel
     * or other actions leave the progress unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inEditMode) {
            return super.onTouchEvent(event);
        } else {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    this.fingerMove(event.getX(), event.getY());
                    KeyVibrate();
                    break;
                case MotionEvent.ACTION_UP:
                    this.reset();
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.fingerMove(event.getX(), event.getY());
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    @Override
    public void selfLayout(int parentWidth, int parentHeight) {
        // The center is rederived from the fractional bounds so that later refreshSize calls keep
        // the view centered there.
        centerX = x + width / 2.0f;
        centerY = y + height / 2.0f;
        super.selfLayout(parentWidth, parentHeight);
        Log.e("slider", "selfLayout: " + centerX + ", " + centerY);

    }

    public MSlider(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        barMatrix = new Matrix();
        thumbMatrix = new Matrix();
        // This clears the will-not-draw flag so that onDraw is called.
        setWillNotDraw(false);
    }

    float curProgress = 0;

    /**
     * Turns a touch in view pixels into a signed progress: the origin moves to the square's center
     * with y pointing up, the point is projected onto the bar's center line, and the distance is
     * divided by half the bar length and capped at 1. Example: with a 384 px bar at 90 degrees, a
     * touch 96 px below center projects to about (0, -96), giving 96 / 192 = 0.5, which stays
     * positive.
     */
    protected void fingerMove(float pointX, float pointY) {
        float originX = diameterInPixel / 2.0f;
        float originY = diameterInPixel / 2.0f;

        //transform the coordination into original rotation coordinate
        pointX -= originX;
        pointY *= -1.0f;
        pointY += originY;

        //solve the equation of vertical line through the center of rotated silder, and center line of original silder
        double angleInRadian = Math.toRadians(360.0f - sliderRotation);
        double tanAngle = Math.tan(angleInRadian);
        // A clockwise screen rotation becomes 360 minus it in the y-up frame. xcom then solves
        // tan(a) x = pointY - (x - pointX) / tan(a), which is the foot of the perpendicular from
        // the point to the line y = tan(a) x.
        double xcom = pointY + pointX / tanAngle;
        xcom /= (1.0 / tanAngle + tanAngle);
        double ycom = tanAngle * xcom;

        float progress = (float) (Math.sqrt(xcom * xcom + ycom * ycom) / (barWidthInPixel / 2.0f));

        if (progress > 1.0f)
            progress = 1.0f;

        // Distance alone is unsigned, so the sign comes from which side of center the foot lies
        // on, flipped for rotations past 180.
        if (sliderRotation <= 180.0f && ycom >= 0) {
            progress *= -1;
        } else if (sliderRotation <= 180.0f && ycom < 0) {
            progress *= 1;
        } else if (sliderRotation > 180.0f && ycom >= 0) {
            progress *= 1;
        } else if (sliderRotation > 180.0f && ycom < 0) {
            progress *= -1;
        }

        curProgress = progress;
        sendAxisEvent(axisType, curProgress);
        gamePad.SendData();
        refreshSize();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        refreshSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(barBitmap, barMatrix, null);
        canvas.drawBitmap(thumbBitmap, thumbMatrix, null);
    }

    protected void reset() {
        // The center point projects to distance 0, so the centered value is sent before the thumb
        // is redrawn in the middle.
        fingerMove(diameterInPixel / 2.0f, diameterInPixel / 2.0f);
        curProgress = 0;
        refreshSize();
        invalidate();
    }

    /**
     * Bar and thumb are written as empty elements; only the fractional shape, rotation and axis
     * type carry values.
     */
    @Override
    public void serialize(XmlSerializer xmlSerializer) throws Exception {
        xmlSerializer.startTag("", "slider");


        xmlSerializer.startTag("", "bar");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "bar");

        xmlSerializer.startTag("", "thumb");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "thumb");

        xmlSerializer.startTag("", "shape");
        xmlSerializer.attribute("", "centerX", Float.toString(centerX));
        xmlSerializer.attribute("", "centerY", Float.toString(centerY));
        xmlSerializer.attribute("", "barWidth", Float.toString(barWidth));
        xmlSerializer.attribute("", "barHeight", Float.toString(barHeight));
        xmlSerializer.attribute("", "thumbWidth", Float.toString(thumbWidth));
        xmlSerializer.attribute("", "thumbHeight", Float.toString(thumbHeight));
        xmlSerializer.attribute("", "sliderRotation", Float.toString(sliderRotation));
        xmlSerializer.endTag("", "shape");

        xmlSerializer.startTag("", "axis");
        xmlSerializer.attribute("", "type", Integer.toString(axisType));
        xmlSerializer.endTag("", "axis");

        xmlSerializer.endTag("", "slider");
    }
}
