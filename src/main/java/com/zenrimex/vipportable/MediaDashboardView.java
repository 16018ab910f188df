/*
 * Draws a circular volume dial with a gap at the bottom, next to media buttons that send key
 * events. The single piece of state is progress, from 0 to 1. updateCursor turns it into the
 * cursor position and, through updateProgressColorAndPos, into the sweep gradient of the colored
 * arc. onDraw then paints the background ring, the colored arc and the cursor bitmap.
 * onSizeChanged fixes the arc center and radius and triggers the first updateCursor, which creates
 * progressBarPaint. Progress is set by a background volume read on attach, by dragging the cursor,
 * or by progressIncrease and progressReduce; the last two and dragging also write it to Audio.
 */
package com.zenrimex.vipportable;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrimex.devices.Audio;
import com.zenrimex.devices.ZenrimexConsumerDevice;
import com.zenrimex.devices.ZenrimexKeyboard;
import com.zenrimex.utilities.MBitmapUtils;

public class MediaDashboardView extends RelativeLayout {
    ZenrimexConsumerDevice zenrimexConsumerDevice = new ZenrimexConsumerDevice();
    ZenrimexKeyboard zenrimexKeyboard = new ZenrimexKeyboard();


    /**
     * Both sizes are in dp and serve as width and height of the square cursor bitmaps;
     * onSizeChanged also uses the active size to keep the arc inside the view.
     */
    static final int cursorNormalRadius = 28;
    static final int cursorActiveRadius = 33;
    /**
     * pb_cursor always refers to one of the two prepared bitmaps; onTouchEvent compares it by
     * reference with pb_cursorActive to tell whether a drag is in progress.
     */
    Bitmap pb_cursor;
    Bitmap pb_cursorNormal;
    Bitmap pb_cursorActive;

    Paint progressBarBgPaint;
    Paint progressBarPaint;

    // the angle of the blank gap, centered right below the arc
    float sweepBlankDegree = 138;
    //- two regions with different color, middle region with transparent
    //- the region color
    int progressColors[] = {0, 0, 0, 0, 0, 0};
    /**
     * Filled in place by updateProgressColorAndPos as six stops in three pairs, as fractions of a
     * full turn; equal neighbouring positions give hard color edges instead of blends.
     */
    float progressPositions[] = {
            0,
            0,
            0,
            0,
            0,
            0
    };

    float pbStrokeWidth;

    float pbBgStrokeWidth;

    ImageView volumeMute;
    TextView volumeValue;

    /**
     * Set by onSizeChanged; all angle math measures degrees clockwise from the positive x axis, so
     * 90 is straight down on screen.
     */
    int arcRadius;
    int arcCenterX;
    int arcCenterY;
    float cursorPosCenterX;
    float cursorPosCenterY;
    /**
     * Volume level along the usable 222-degree arc (360 minus the 138-degree gap), from 0 at its
     * lower left end to 1 at its lower right end.
     */
    float progress = 0.23f;


    private static float PROGRESS_STEP = 0.1f;


    Audio audio = new Audio();

    public MediaDashboardView(Context context) {

        // This constructor is used when the view is created in code; init() sets the cursor
        // bitmaps and stroke widths that onDraw needs.
        super(context);
        init();
    }

    public MediaDashboardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();

    }

    public MediaDashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaDashboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {
        // A ViewGroup skips onDraw by default, so without this the dial would not be painted.
        setWillNotDraw(false);
        pbBgStrokeWidth = HelperClass.dip2px(getContext(), 20);
        pbStrokeWidth = HelperClass.dip2px(getContext(), 18);

        pb_cursorNormal = MBitmapUtils.drawable2Bitmap(
                getResources().getDrawable(R.drawable.media_pb_cursor),
                HelperClass.dip2px(getContext(), cursorNormalRadius),
                HelperClass.dip2px(getContext(), cursorNormalRadius));

        pb_cursorActive = MBitmapUtils.drawable2Bitmap(
                getResources().getDrawable(R.drawable.media_pb_cursor),
                HelperClass.dip2px(getContext(), cursorActiveRadius),
                HelperClass.dip2px(getContext(), cursorActiveRadius));
        pb_cursor = pb_cursorNormal;

        // Temporary cursor center; updateCursor overwrites it once onSizeChanged has set the arc
        // geometry.
        cursorPosCenterY = 100;
        cursorPosCenterX = 100;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Child views are looked up on attach, and each of these IDs must exist among the
        // descendants because the lookup result is used without a null check.
        findViewById(R.id.volume_mute).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zenrimexConsumerDevice.Mute();
            }
        });

        findViewById(R.id.play_pause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button sends a press and then a release of one key code through
                // ZenrimexKeyboard.
                zenrimexKeyboard.Event(44, true);
                zenrimexKeyboard.Event(44, false);
            }
        });

        findViewById(R.id.fast_forward).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zenrimexKeyboard.Event(79, true);
                zenrimexKeyboard.Event(79, false);
            }
        });

        findViewById(R.id.fast_rewind).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zenrimexKeyboard.Event(80, true);
                zenrimexKeyboard.Event(80, false);
            }
        });

        findViewById(R.id.previous_item).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zenrimexKeyboard.Event(75, true);
                zenrimexKeyboard.Event(75, false);
            }
        });

        findViewById(R.id.next_item).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zenrimexKeyboard.Event(78, true);
                zenrimexKeyboard.Event(78, false);
            }
        });

        // A new volume read starts every time the view is attached to a window.
        new GetVolumeAsyncTask().execute();
    }

    class GetVolumeAsyncTask extends AsyncTask<Void, Void, Float> {

        /**
         * Tries audio.getVolume up to five times, treating a negative result as a failed read, and
         * returns the fixed 0.618 if every try fails.
         */
        @Override
        protected Float doInBackground(Void... params) {
            Log.e("ass", "doInBackground: ");
            float volume = 0.618f;
            boolean isGetSucceed = false;
            for (int i = 0; !isGetSucceed && i < 5; i++) {
                float curVolume = audio.getVolume();
                if (curVolume >= 0) {
                    isGetSucceed = true;
                    volume = curVolume;
                }
            }
            return volume;
        }

        /**
         * Runs on the UI thread, so it may touch views; setProgress moves the cursor without
         * writing the value back to Audio.
         */
        @Override
        protected void onPostExecute(Float volume) {
            super.onPostExecute(volume);
            setProgress(volume);

            Log.e("ass", "GetVolume: " + volume);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Built once on first draw. Stops at 21 and 159 degrees give a solid ring with a
        // transparent gap under the center: for 138 degrees the fractions are (0.5 - 0.3833) / 2 =
        // 0.0583 and 0.0583 + 0.3833 = 0.4417.
        if (progressBarBgPaint == null) {
            progressBarBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressBarBgPaint.setStyle(Paint.Style.STROKE);
            progressBarBgPaint.setStrokeWidth(pbBgStrokeWidth);


            float startDegreePos = (0.5f - sweepBlankDegree / 360f) / 2f;
            int color0 = 0xff000000;

            //transparent color
            int color1 = Color.argb(0, 1, 1, 1);
            float startDegreePosEnd = startDegreePos + sweepBlankDegree / 360f;
            int[] progressColors2 = {color0, color0, color1, color1, color0, color0};
            float[] progressPositions2 = {0, startDegreePos, startDegreePos, startDegreePosEnd, startDegreePosEnd, 1};

            SweepGradient mSweepGradient = new SweepGradient(arcCenterX, arcCenterY,
                    progressColors2, progressPositions2);
            progressBarBgPaint.setShader(mSweepGradient);
        }
        // Both layers are full circles; the transparent stops of their gradients leave the gap and
        // the unfilled part of the arc.
        canvas.drawCircle(arcCenterX, arcCenterY,
                arcRadius, progressBarBgPaint);
        canvas.drawCircle(arcCenterX, arcCenterY,
                arcRadius, progressBarPaint);

        // The bitmap is drawn centered on the cursor point.
        canvas.drawBitmap(pb_cursor, cursorPosCenterX - pb_cursor.getWidth() / 2,
                cursorPosCenterY - pb_cursor.getHeight() / 2, null);


    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isHandled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press lands inside the current cursor bitmap's
                // bounds; returning true then keeps the rest of the gesture coming to this view.
                RectF curCursorRect = new RectF(cursorPosCenterX - pb_cursor.getWidth() / 2,
                        cursorPosCenterY - pb_cursor.getHeight() / 2, cursorPosCenterX + pb_cursor.getWidth() / 2,
                        cursorPosCenterY + pb_cursor.getHeight() / 2);
                if (ev.getX() >= curCursorRect.left && ev.getX() <= curCursorRect.right
                        && ev.getY() >= curCursorRect.top && ev.getY() <= curCursorRect.bottom) {
                    if (volumeMute == null)
                        volumeMute = (ImageView) findViewById(R.id.volume_mute);
                    if (volumeMute != null)
                        volumeMute.setVisibility(INVISIBLE);

                    if (volumeValue == null)
                        volumeValue = (TextView) findViewById(R.id.volume_value);
                    if (volumeValue != null)
                        volumeValue.setVisibility(VISIBLE);

                    pb_cursor = pb_cursorActive;
                    invalidate();
                    isHandled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only an active cursor is reset, so releasing a press that missed the cursor does
                // nothing here.
                if (pb_cursor == pb_cursorActive) {
                    pb_cursor = pb_cursorNormal;
                    invalidate();
                    isHandled = true;

                    if (volumeMute == null)
                        volumeMute = (ImageView) findViewById(R.id.volume_mute);
                    if (volumeMute != null)
                        volumeMute.setVisibility(VISIBLE);

                    if (volumeValue == null)
                        volumeValue = (TextView) findViewById(R.id.volume_value);
                    if (volumeValue != null)
                        volumeValue.setVisibility(INVISIBLE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pb_cursor == pb_cursorActive) {
                    // Projects the finger onto the circle. A touch exactly at the center has no
                    // direction and is ignored.
                    float distance2Center = (float) Math.sqrt((arcCenterX - ev.getX()) * (arcCenterX - ev.getX()) + (arcCenterY - ev.getY()) * (arcCenterY - ev.getY()));
                    if (distance2Center == 0) {
                        isHandled = true;
                        break;
                    }
                    // Scaling the finger's offset to length arcRadius puts the point on the
                    // circle; for example, a touch 50 px right of center with radius 124 maps to
                    // (arcCenterX + 124, arcCenterY).
                    float effectTouchPosX = arcCenterX + (ev.getX() - arcCenterX) / distance2Center * arcRadius;
                    float effectTouchPosY = arcCenterY + (ev.getY() - arcCenterY) / distance2Center * arcRadius;
                    // Float rounding can push the ratio slightly past plus or minus 1, where
                    // Math.asin returns NaN.
                    float sinDegree = (effectTouchPosY - arcCenterY) / arcRadius;
                    if (sinDegree > 1) {
                        sinDegree = 1;
                    }
                    if (sinDegree < -1) {
                        sinDegree = -1;
                    }
                    double degree_nonQuadrant = 0;
                    degree_nonQuadrant = Math.asin(sinDegree);
                    double degree_10quadrant;
                    // asin only covers -90 to 90 degrees, so points left of center are mirrored
                    // with PI minus the angle, and negatives are wrapped. Straight up gives
                    // asin(-1) = -90, wrapped to 270; straight left gives 180.
                    if (effectTouchPosX - arcCenterX >= 0) {
                        degree_10quadrant = degree_nonQuadrant;
                    } else {
                        degree_10quadrant = Math.PI - degree_nonQuadrant;
                    }
                    if (degree_10quadrant < 0) {
                        degree_10quadrant += 2 * Math.PI;
                    }

                    double cursorDegree = Math.toDegrees(degree_10quadrant);

                    // With a 138-degree gap the blank runs from 21 to 159 degrees. A finger in its
                    // right half (21 to 90) snaps to full volume and one in its left half (90 to
                    // 159) snaps to zero, and updateCursor puts the cursor on the matching gap
                    // edge.
                    float sweepBlankStartDegree = (180 - sweepBlankDegree) / 2;
                    float sweepBlankEndDegree = (180 + sweepBlankDegree) / 2;
                    if (cursorDegree > sweepBlankStartDegree
                            && cursorDegree < sweepBlankDegree / 2 + sweepBlankStartDegree) {
                        progress = 1;
                        audio.setVolume(progress);
                        updateCursor();

                    } else if (cursorDegree < sweepBlankEndDegree
                            && cursorDegree >= sweepBlankDegree / 2 + sweepBlankStartDegree) {
                        progress = 0;
                        audio.setVolume(progress);
                        updateCursor();
                    } else {
                        cursorPosCenterX = effectTouchPosX;
                        cursorPosCenterY = effectTouchPosY;
                        // Progress runs clockwise from 159 degrees. At 270 (top) it is (270 - 159)
                        // / 222 = 0.5; at 0 (right) the angle has wrapped, so it is (360 - 159 +
                        // 0) / 222 = 0.905.
                        if (cursorDegree < sweepBlankStartDegree) {
                            progress = (float) ((360 - sweepBlankEndDegree + cursorDegree) / (360 - sweepBlankDegree));
                        } else {
                            progress = (float) ((cursorDegree - sweepBlankEndDegree) / (360 - sweepBlankDegree));
                        }
                        // update progress color and position
                        updateProgressColorAndPos();
                        if (volumeValue == null)
                            volumeValue = (TextView) findViewById(R.id.volume_value);

                        if (volumeValue != null) {
                            // Shown as a whole percentage truncated toward zero, so 0.905 shows
                            // 90.
                            String volume = String.format("%d", (int) (100 * progress));
                            volumeValue.setText(volume);
                        }
                        audio.setVolume(progress);
                        Log.e("dsds", "progress = " + progress);

                        invalidate();

                    }
                    isHandled = true;
                }
                break;
            default:
                break;

        }

        return isHandled ? isHandled : super.onTouchEvent(ev);
    }

    /**
     * Steps by 0.1 and clamps at 1, so 0.95 becomes 1; unlike setProgress, this also sends the new
     * level to Audio.
     */
    public void progressIncrease() {
        progress += PROGRESS_STEP;
        if (progress > 1) {
            progress = 1;
        }
        setProgress(progress);
        audio.setVolume(progress);
    }

    /**
     * Mirrors progressIncrease, clamping at 0.
     */
    public void progressReduce() {
        progress -= PROGRESS_STEP;
        if (progress < 0) {
            progress = 0;
        }
        setProgress(progress);
        audio.setVolume(progress);
    }

    /**
     * Stores progress without touching Audio, then recomputes the cursor, arc and label.
     */
    void setProgress(float progress) {
        this.progress = progress;
        updateCursor();
    }

    void updateProgressColorAndPos() {
        // progressArcEnd is where the colored arc stops, counted from 159 degrees and wrapped past
        // 360. Progress 0.5 gives 111 + 159 = 270; 0.95 gives 210.9 + 159 = 369.9, wrapped to 9.9.
        float progressArcSweep = progress * (360 - sweepBlankDegree);

        float startDegreePos = (180 - sweepBlankDegree) / 2;
        float startDegreePosEnd = (180 + sweepBlankDegree) / 2;
        float progressArcEnd;
        if (progressArcSweep + startDegreePosEnd > 360) {
            progressArcEnd = progressArcSweep + startDegreePosEnd - 360;
        } else {
            progressArcEnd = progressArcSweep + startDegreePosEnd;
        }
        int colorTransparent = Color.argb(0, 1, 1, 1);
        int progressColor = getResources().getColor(R.color.colorAccent);

        // An end at or below 21 degrees means the arc crossed 0. Then color covers 0 to the end
        // and 159 to 360, with transparency between. Otherwise only 159 to the end is colored, as
        // with 270 for progress 0.5; at progress 0 that span has zero width.
        if (progressArcEnd <= startDegreePos) {
            progressColors[0] = progressColor;
            progressColors[1] = progressColor;
            progressColors[2] = colorTransparent;
            progressColors[3] = colorTransparent;
            progressColors[4] = progressColor;
            progressColors[5] = progressColor;

            progressPositions[0] = 0f;
            progressPositions[1] = progressArcEnd / 360f;
            progressPositions[2] = progressArcEnd / 360f;
            progressPositions[3] = startDegreePosEnd / 360f;
            progressPositions[4] = startDegreePosEnd / 360f;
            progressPositions[5] = 1f;
        } else {
            progressColors[0] = colorTransparent;
            progressColors[1] = colorTransparent;
            progressColors[2] = progressColor;
            progressColors[3] = progressColor;
            progressColors[4] = colorTransparent;
            progressColors[5] = colorTransparent;

            progressPositions[0] = 0f;
            progressPositions[1] = startDegreePosEnd / 360f;
            progressPositions[2] = startDegreePosEnd / 360f;
            progressPositions[3] = progressArcEnd / 360f;
            progressPositions[4] = progressArcEnd / 360f;
            progressPositions[5] = 1f;
        }

        // progressBarPaint is created only here, so onDraw depends on this method having run at
        // least once.
        if (progressBarPaint == null) {
            progressBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressBarPaint.setStyle(Paint.Style.STROKE);
            progressBarPaint.setStrokeWidth(pbStrokeWidth);
        }
        // The shader is rebuilt on each call so it reflects the new stops and the current arc
        // center.
        SweepGradient progressSweepGradient = new SweepGradient(arcCenterX, arcCenterY,
                progressColors, progressPositions);
        progressBarPaint.setShader(progressSweepGradient);

    }

    void updateCursor() {
        // Uses the same mapping as the arc end, 159 degrees plus progress times 222, wrapped.
        // Progress 0.5 gives 270, where cos is 0 and sin is -1, so the cursor sits at (arcCenterX,
        // arcCenterY - arcRadius).
        float cursorPosArcSweep = progress * (360 - sweepBlankDegree);
        // the cursor position
        float startDegreePosEnd = (180 + sweepBlankDegree) / 2;
        float startDegreePosQuadrant = 0;
        if (cursorPosArcSweep + startDegreePosEnd > 360) {
            startDegreePosQuadrant = cursorPosArcSweep + startDegreePosEnd - 360;
        } else {
            startDegreePosQuadrant = cursorPosArcSweep + startDegreePosEnd;
        }
        float curCursorMarginCenterX = (float) (arcRadius * Math.cos(Math.toRadians(startDegreePosQuadrant)));
        float curCursorMarginCenterY = (float) (arcRadius * Math.sin(Math.toRadians(startDegreePosQuadrant)));
        cursorPosCenterX = arcCenterX + curCursorMarginCenterX;
        cursorPosCenterY = arcCenterY + curCursorMarginCenterY;
        //- two regions with different color, middle region with transparent
        //- the region color and the transparent region must be update together
        updateProgressColorAndPos();

        if (volumeValue == null)
            volumeValue = (TextView) findViewById(R.id.volume_value);
        if (volumeValue != null) {
            String strVolumeValue = String.format("%d", (int) (progress * 100));
            volumeValue.setText(strVolumeValue);
        }

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fits the arc in the smaller side, leaving room for half an active cursor and a 10 dp
        // margin. At density 1 with 400 by 300 px this gives 150 - 16 - 10 = 124, with the center
        // at (200, 150).
        int arcRadialWidth = HelperClass.dip2px(getContext(), cursorActiveRadius);
        int arcDiameter = w < h ? w : h;
        int arcMinMargin = HelperClass.dip2px(getContext(), 10);
        arcRadius = arcDiameter / 2 - arcRadialWidth / 2 - arcMinMargin;
        arcCenterX = w / 2;
        arcCenterY = h / 2;
        // Recomputing here places the cursor and builds the progress paint for the new geometry.
        updateCursor();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
