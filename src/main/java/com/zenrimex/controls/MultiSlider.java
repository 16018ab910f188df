package com.zenrimex.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal slider with three thumbs on one 0..100 track. Each thumb keeps its own value and
 * can be hidden; a drag moves the visible thumb nearest to the touch.
 */
public class MultiSlider extends View {
    private static final int THUMB_COUNT = 3;

    private final List<Thumb> thumbs = new ArrayList<>();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0;
    private int max = 100;
    private Thumb draggedThumb;
    private OnThumbValueChangeListener listener;

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);

        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public final class Thumb {
        private int value;
        private boolean hidden;
        private final Drawable thumb;

        Thumb(int value) {
            this.value = value;
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            oval.getPaint().setColor(Color.WHITE);
            this.thumb = oval;
        }

        public int getValue() {
            return value;
        }

        /**
         * Clamps to the slider's range and reports the change to the listener.
         */
        public Thumb setValue(int value) {
            int clamped = Math.max(min, Math.min(max, value));
            if (clamped != this.value) {
                this.value = clamped;
                if (listener != null) {
                    listener.onValueChanged(MultiSlider.this, this, thumbs.indexOf(this), clamped);
                }
                invalidate();
            }
            return this;
        }

        public Drawable getThumb() {
            return thumb;
        }

        public boolean isHidden() {
            return hidden;
        }

        public Thumb setHidden(boolean hidden) {
            this.hidden = hidden;
            invalidate();
            return this;
        }
    }

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        // The thumbs start spread evenly over the range: 0, 50 and 100.
        for (int i = 0; i < THUMB_COUNT; i++) {
            thumbs.add(new Thumb(min + (max - min) * i / (THUMB_COUNT - 1)));
        }
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private int thumbSize() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private float valueToX(int value) {
        int half = thumbSize() / 2;
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * half;
        return getPaddingLeft() + half + usable * (value - min) / (float) (max - min);
    }

    private int xToValue(float x) {
        int half = thumbSize() / 2;
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * half;
        if (usable <= 0) {
            return min;
        }
        return min + Math.round((x - getPaddingLeft() - half) / usable * (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + thumbSize() / 2f;
        trackPaint.setStrokeWidth(Math.max(2f, thumbSize() / 6f));
        canvas.drawLine(valueToX(min), centerY, valueToX(max), centerY, trackPaint);
        int half = thumbSize() / 2;
        for (Thumb thumb : thumbs) {
            if (thumb.hidden) {
                continue;
            }
            int cx = (int) valueToX(thumb.value);
            thumb.thumb.setBounds(cx - half, getPaddingTop(), cx + half, getPaddingTop() + 2 * half);
            thumb.thumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = null;
                float nearest = Float.MAX_VALUE;
                for (Thumb thumb : thumbs) {
                    float distance = Math.abs(valueToX(thumb.value) - event.getX());
                    if (!thumb.hidden && distance < nearest) {
                        nearest = distance;
                        draggedThumb = thumb;
                    }
                }
                if (draggedThumb == null) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, draggedThumb, draggedThumb.value);
                }
                draggedThumb.setValue(xToValue(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb != null) {
                    draggedThumb.setValue(xToValue(event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedThumb != null && listener != null) {
                    listener.onStopTrackingTouch(this, draggedThumb, draggedThumb.value);
                }
                draggedThumb = null;
                return true;
            default:
                return true;
        }
    }
}
