/*
 * Draws a circular knob with a 222-degree track that is open at the bottom, a draggable thumb, a
 * centre icon button and a percentage label, and ties the knob to an AudioStreamer's volume. When
 * the view is attached, a background task loads the stored value, and each drag move writes the
 * new value back through setVolume. A size change sets the centre and radius, then updatePosition
 * turns progress into a thumb point, rebuilds the progress shader and refreshes the label. onDraw
 * paints a black track, the orange progress shader and the thumb bitmap. Touching the thumb
 * enlarges it and swaps the icon for the label until release.
 */
package com.zenrimex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrimex.core.R;
import com.zenrimex.input.AudioStreamer;
import com.zenrimex.input.ShortcutSender;
import com.zenrimex.util.AppUtils;
import com.zenrimex.util.BitmapHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class VolumeKnobView extends RelativeLayout {

    /**
     * Width in degrees of the gap at the bottom of the ring; the track covers the other 222
     * degrees, running from 159 through 360 to 21 degrees, with 90 pointing straight down because
     * canvas y grows downward.
     */
    private final float arcSweep = 138.0f;
    private int centerX;
    private int centerY;
    private int radius;
    private float thumbX;
    private float thumbY;
    /**
     * Knob value in 0..1; 0 sits at the 159-degree end of the track and 1 at the 21-degree end.
     */
    private float progress;

    private Paint progressPaint, shadowPaint;
    /**
     * Both thumbs come from the same cursor drawable, at 28 dp and 33 dp; currentThumb points to
     * one of them, and the touch code compares it by reference to tell whether a drag is active.
     */
    private Bitmap idleThumb, activeThumb, currentThumb;

    private float shadowWidth;
    private float progressWidth;

    private TextView valueText;

    private ImageView iconView;

    private final AudioStreamer progressStore = new AudioStreamer();
    private final ShortcutSender clickHandler = new ShortcutSender();

    /**
     * Six-stop buffers reused by updateGradient; every entry is overwritten on each call, so the
     * initial values never reach a shader.
     */
    private final int[] gradientColors = new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT};
    private final float[] gradientPositions = new float[]{0, 0, 0, 0, 0, 0};

    public VolumeKnobView(Context context) {
        super(context);
        // Shown until ProgressLoadTask delivers the stored value.
        this.progress = 0.23f;
        initViews(context);
    }

    private void updateGradient() {
        // the knob track starts at 159 degrees and runs clockwise over 222 degrees
        float startAngle = 90 + arcSweep / 2.0f;
        // Example: progress 0.5 gives 159 + 111 = 270 degrees; progress 1 gives 381, which is
        // wrapped to 21.
        float curAngle = startAngle + (360 - arcSweep) * progress;
        if (curAngle > 360) curAngle = curAngle - 360;
        // Transparent stops hide the ring outside the filled range, and paired equal positions
        // make hard edges instead of fades.
        @ColorInt int TRANSP = Color.argb(0, 1, 1, 1);

        @ColorInt int orange = ContextCompat.getColor(getContext(), R.color.secondaryColor);
        // 0.44166666f is the track start (159 degrees) as a fraction of a full turn
        if (curAngle <= 21.0f) {
            gradientColors[0] = orange;
            gradientColors[1] = orange;
            gradientColors[2] = TRANSP;
            gradientColors[3] = TRANSP;
            gradientColors[4] = orange;
            gradientColors[5] = orange;
            gradientPositions[0] = 0;
            gradientPositions[1] = gradientPositions[2] = curAngle / 360.0f;
            gradientPositions[3] = 0.44166666f;
            gradientPositions[4] = 0.44166666f;
            gradientPositions[5] = 1.0f;
        } else {
            // Here orange runs only from 159 degrees to the value; at 270 degrees that is 0.4417
            // to 0.75, and at progress 0 the orange band has no width.
            gradientColors[0] = TRANSP;
            gradientColors[1] = TRANSP;
            gradientColors[2] = orange;
            gradientColors[3] = orange;
            gradientColors[4] = TRANSP;
            gradientColors[5] = TRANSP;
            gradientPositions[0] = 0;
            gradientPositions[1] = 0.44166666f;
            gradientPositions[2] = 0.44166666f;
            gradientPositions[4] = gradientPositions[3] = curAngle / 360.0f;
            gradientPositions[5] = 1.0f;
        }
        // Created on the first call only, so the stroke width is fixed then; later calls just
        // replace the shader.
        if (progressPaint == null) {
            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(progressWidth);
        }

        // The shader is centred on centerX and centerY, so it must be rebuilt whenever the centre
        // moves, which updatePosition does from onSizeChanged.
        SweepGradient gradient = new SweepGradient(centerX, centerY, gradientColors, gradientPositions);
        progressPaint.setShader(gradient);
    }

    private void initViews(Context context) {
        // RelativeLayout is a ViewGroup, which skips onDraw by default; without this call the ring
        // and thumb would not paint.
        setWillNotDraw(false);
        shadowWidth = AppUtils.dpToPx(context, 20);
        progressWidth = AppUtils.dpToPx(context, 18);
        idleThumb = BitmapHelper.instance.drawableToBitmap(
                ContextCompat.getDrawable(context, R.drawable.media_pb_cursor),
                AppUtils.dpToPx(context, 28),
                AppUtils.dpToPx(context, 28)
        );
        activeThumb = BitmapHelper.instance.drawableToBitmap(
                ContextCompat.getDrawable(context, R.drawable.media_pb_cursor),
                AppUtils.dpToPx(context, 33),
                AppUtils.dpToPx(context, 33)
        );
        currentThumb = idleThumb;
        // Placeholder until onSizeChanged computes the real point on the ring.
        thumbX = thumbY = 100;

        iconView = new ImageView(context);
        iconView.setBackgroundResource(R.drawable.default_round_btn);
        iconView.setImageResource(R.drawable.ic_volume_off_white_36px);
        iconView.setPadding(30, 30, 30, 30);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setColorFilter(ContextCompat.getColor(context, R.color.secondaryColor), PorterDuff.Mode.SRC_ATOP);
        // A tap on the centre icon is forwarded to ShortcutSender.tap and does not change the knob
        // value.
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandler.tap();
            }
        });
        addView(iconView);

        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextColor(Color.WHITE);
        valueText.setTextSize(32);
        // Hidden until a drag starts, when it takes the icon's place.
        valueText.setVisibility(View.INVISIBLE);
        addView(valueText);
    }

    private void updatePosition() {
        float startAngle = 90 + arcSweep / 2.0f;
        float curAngle = startAngle + (360 - arcSweep) * progress;
        if (curAngle > 360) curAngle = curAngle - 360;

        // Canvas angles run clockwise because y points down, so 270 degrees lands directly above
        // the centre.
        final double dx = radius * Math.cos(Math.toRadians(curAngle));
        final double dy = radius * Math.sin(Math.toRadians(curAngle));

        thumbX = centerX + (float) dx;
        thumbY = centerY + (float) dy;

        updateGradient();

        if (valueText != null) {
            // Truncates rather than rounds: 0.618 shows as 61.
            valueText.setText(String.format(Locale.getDefault(), "%d", (int) (progress * 100.0f)));
        }
        invalidate();
    }

    /**
     * Only redraws; unlike a drag, this does not write the value to progressStore.
     */
    private void setProgress(float progress) {
        this.progress = progress;
        updatePosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs on every attach, so reattaching reloads the stored volume.
        new ProgressLoadTask(this).execute();
    }

    private static class ProgressLoadTask extends AsyncTask<Void, Void, Float> {

        /**
         * Weak, so the pending task does not keep a detached view alive; both task methods skip
         * work once it has been collected.
         */
        WeakReference<VolumeKnobView> viewRef;

        ProgressLoadTask(VolumeKnobView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        protected Float doInBackground(Void... params) {
            final VolumeKnobView view = viewRef.get();
            float progress = 0.618f;
            boolean success = false;
            if (view != null) {
                // Up to five reads, where a negative result counts as a failure; if all five fail
                // or the view is gone, 0.618 is returned.
                for (int i = 0; i < 5 && !success; i++) {
                    float progressRet = view.progressStore.getVolume();
                    if (progressRet >= 0) {
                        progress = progressRet;
                        success = true;
                    }
                }
            }
            return progress;
        }

        @Override
        protected void onPostExecute(Float newProgress) {
            super.onPostExecute(newProgress);
            final VolumeKnobView view = viewRef.get();
            if (view != null) {
                // onPostExecute runs on the main thread, so the view can be updated here.
                view.setProgress(newProgress);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The black track shader is built once, with the centre known at the first draw.
        if (shadowPaint == null) {
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeWidth(shadowWidth);

            @ColorInt int BLACK = Color.BLACK;
            @ColorInt int TRANSP = Color.argb(0, 1, 1, 1);

            int[] sweepGradientColors = new int[]{BLACK, BLACK, TRANSP, TRANSP, BLACK, BLACK};
            // the gap of the track lies between 21 and 159 degrees
            float[] sweepGradientPositions = new float[]{0, 0, 0, 0, 0, 0};
            sweepGradientPositions[0] = 0;
            // 21 / 360; together with 159 / 360 these keep the black track on both sides of 0
            // degrees, the same extent as the progress track.
            sweepGradientPositions[1] = sweepGradientPositions[2] = 0.058333337f;
            sweepGradientPositions[4] = sweepGradientPositions[3] = 0.44166666f;
            sweepGradientPositions[5] = 1.0f;


            SweepGradient gradient = new SweepGradient(centerX, centerY, sweepGradientColors, sweepGradientPositions);
            shadowPaint.setShader(gradient);
        }
        // Both strokes are full circles; their transparent stops leave only the track visible, and
        // the progress ring is drawn over the black one.
        canvas.drawCircle(centerX, centerY, radius, shadowPaint);
        canvas.drawCircle(centerX, centerY, radius, progressPaint);

        // The bitmap is centred on the thumb point.
        canvas.drawBitmap(currentThumb, thumbX - currentThumb.getWidth() / 2, thumbY - currentThumb.getHeight() / 2, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after RelativeLayout has placed the children and overrides their bounds. Example: a
        // 400x600 view gives a side of 120, so the icon spans 140..260 horizontally and 300..420
        // vertically, 60 px below the middle; the label takes the same box.
        if (changed) {
            int localWidth = right - left;
            int localHeight = bottom - top;
            localWidth = localWidth < localHeight ? localWidth : localHeight;
            localWidth *= 0.3;
            iconView.layout((right - left - localWidth) / 2, (bottom - top - localWidth) / 2 + (int) (localWidth * 0.5),
                    (right - left + localWidth) / 2, (bottom - top + localWidth) / 2 + (int) (localWidth * 0.5));
            valueText.layout(iconView.getLeft(), iconView.getTop(), iconView.getRight(), iconView.getBottom());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.e("dsds", "onSizeChanged = " + w + ", " + h);

        int width = w < h ? w : h;
        // Uses the smaller side of the view. The radius leaves room for half of the larger (33 dp)
        // thumb plus a 10 dp margin. For example, w = 400 px at density 1 gives 200 - 16 - 10 =
        // 174.
        radius = width / 2 - AppUtils.dpToPx(getContext(), 33) / 2 - AppUtils.dpToPx(getContext(), 10);
        centerX = w / 2;
        // The ring centre sits 30 dp below the view's middle.
        centerY = h / 2 +AppUtils.dpToPx(getContext(),30) ;
        // Recomputes the thumb point and rebuilds the progress shader for the new centre and
        // radius.
        updatePosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isProcessed = false;

        switch (event.getActionMasked()) {
            case  MotionEvent.ACTION_DOWN: {
                // A drag can start only on the thumb's bounding box; a press elsewhere falls
                // through to the superclass, because true is returned only for handled events.
                RectF thumbRectF = new RectF(thumbX - currentThumb.getWidth() / 2, thumbY - currentThumb.getHeight() / 2,
                        thumbX + currentThumb.getWidth() / 2, thumbY + currentThumb.getHeight() / 2);

                if (event.getX() >= thumbRectF.left && event.getX() <= thumbRectF.right && event.getY() >= thumbRectF.top &&
                        event.getY() <= thumbRectF.bottom) {
                    if (iconView != null)
                        iconView.setVisibility(View.INVISIBLE);
                    if (valueText != null)
                        valueText.setVisibility(View.VISIBLE);
                    currentThumb = activeThumb;
                    invalidate();
                    isProcessed = true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Up or cancel ends a drag that started on the thumb, restoring the small thumb
                // and the icon.
                if (currentThumb == activeThumb) {
                    currentThumb = idleThumb;
                    invalidate();
                    if (iconView != null)
                        iconView.setVisibility(View.VISIBLE);
                    if (valueText != null)
                        valueText.setVisibility(View.INVISIBLE);
                    isProcessed = true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (currentThumb == activeThumb) {
                    int intRlen = (int) Math.sqrt((centerX - event.getX()) * (centerX - event.getX()) + (centerY - event.getY()) * (centerY - event.getY()));
                    // A touch exactly at the centre has no direction, so it is consumed and
                    // ignored rather than divided by zero.
                    if (intRlen == 0) {
                        isProcessed = true;
                        break;
                    }
                    // Projects the touch onto the ring along the ray from the centre, so the thumb
                    // stays on the circle wherever the finger is.
                    float px = centerX + ((float) event.getX() - (float) centerX) / (float) intRlen * (float) radius;
                    float py = centerY + ((float) event.getY() - (float) centerY) / (float) intRlen * (float) radius;

                    float s = (py - centerY) / radius;
                    // Float rounding can push the ratio just outside asin's domain, so it is
                    // clamped.
                    if (s > 1f)
                        s = 1f;
                    if (s < -1f)
                        s = -1f;
                    double angle_c = Math.asin(s);
                    // asin only yields -90..90 degrees, so points left of the centre are mirrored,
                    // and negative angles are then shifted into 0..360.
                    if (px - centerX < 0.0f) {
                        angle_c = Math.PI - angle_c;
                    }
                    if (angle_c < 0)
                        angle_c = 2 * Math.PI + angle_c;
                    double angle = Math.toDegrees(angle_c);

                    // inside the gap: snap to the nearer end of the track
                    if (angle > 90 - arcSweep / 2.0f && angle < 90) {
                        // Between 21 and 90 degrees the nearer end is the 21-degree one, which is
                        // progress 1; between 90 and 159 it is progress 0.
                        progress = 1.0f;
                        progressStore.setVolume(progress);
                        updatePosition();
                        isProcessed = true;
                        break;
                    } else if (angle < 90 + arcSweep / 2.0f && angle >= 90) {
                        progress = 0.0f;
                        progressStore.setVolume(progress);
                        updatePosition();
                        isProcessed = true;
                        break;
                    }
                    // The thumb takes the projected point directly instead of going through
                    // updatePosition; the next steps repeat the rest of that method's work and
                    // also store the value.
                    thumbX = px;
                    thumbY = py;
                    // Angles below 21 degrees have wrapped past 0, so 360 is added before
                    // subtracting 159: 0 degrees gives 201 / 222, about 0.905. Otherwise 270
                    // degrees gives 111 / 222 = 0.5.
                    if (angle < 90 - arcSweep / 2.0f)
                        progress = (float) ((angle + (270 - arcSweep / 2)) / (360 - arcSweep));
                    else
                        progress = (float) ((angle - (90 + arcSweep / 2)) / (360 - arcSweep));

                    updateGradient();
                    if (valueText != null)
                        valueText.setText(String.format(Locale.getDefault(), "%d", (int) (progress * 100.0f)));
                    progressStore.setVolume(progress);
                    invalidate();
                    isProcessed = true;
                    break;
                }
                break;
            }


        }
        if (isProcessed)
            return true;
        else
            return super.onTouchEvent(event);
    }
}
