/*
 * A circular volume dial drawn behind the child views of a RelativeLayout: a black ring with a gap
 * at the bottom, a colored arc for the current level, and a cursor bitmap that can be dragged
 * along the ring. The level is held in progress (0 to 1), and updateCursor derives the cursor
 * point, the arc shader and the percentage label from it. Dragging, increaseVolume and
 * decreaseVolume send the new level to the AudioStreamer, while the startup load only displays the
 * level it reads. Positions depend on the geometry set in onSizeChanged, and buttons found at
 * attach time send key presses or a mute tap.
 */
package com.zenrimex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrimex.core.R;
import com.zenrimex.input.AudioStreamer;
import com.zenrimex.input.KeyboardReport;
import com.zenrimex.input.ShortcutSender;
import com.zenrimex.util.AppUtils;
import com.zenrimex.util.BitmapHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MediaDashboardView extends RelativeLayout {

    private ShortcutSender muteController = new ShortcutSender();
    private KeyboardReport keySender = new KeyboardReport();

    private Paint backPaint, progressPaint;
    private Bitmap currentCursor, normalCursor, pressedCursor;

    /**
     * Amount progress moves per increaseVolume or decreaseVolume call; static, so all instances
     * share it.
     */
    static private float step = 0.1f;

    /**
     * Angular size in degrees of the gap at the bottom of the ring. With 138 the gap runs from 21°
     * to 159°, since Android angles grow clockwise from the positive x-axis, which leaves a 222°
     * track.
     */
    private float sweepAngle = 138;
    /**
     * Six-stop buffers rewritten by updateGradient. Stops come in equal-position pairs so the
     * sweep gradient switches color at a hard edge instead of blending.
     */
    private int[] gradientColors = {0, 0, 0, 0, 0, 0};
    private float[] gradientPositions = {0, 0, 0, 0, 0, 0};
    /**
     * Level from 0 to 1; 0 maps to the track start at endAngle and 1 maps to its end at
     * startAngle.
     */
    private float progress = 0.23f;
    /**
     * Cursor center in view pixels; it stays at 100,100 until the first size change computes the
     * real point.
     */
    private float cursorX;
    private float cursorY;
    private float backStrokeWidth;
    private float progressStrokeWidth;

    private int radius;
    private int centerX;
    private int centerY;

    private TextView volumeText;
    private ImageView muteIcon;

    private AudioStreamer volumeSender;

    public MediaDashboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        volumeSender = new AudioStreamer();

        loadCursors();
    }

    private void loadCursors() {
        // A ViewGroup skips onDraw by default, so clearing this flag is what lets the ring be
        // drawn.
        setWillNotDraw(false);
        backStrokeWidth = AppUtils.dpToPx(getContext(), 20f);
        progressStrokeWidth = AppUtils.dpToPx(getContext(), 18f);

        // One drawable at two sizes, 28dp while idle and 33dp while dragged; onSizeChanged leaves
        // room on the radius for the larger size.
        normalCursor = BitmapHelper.instance.drawableToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.media_pb_cursor), AppUtils.dpToPx(getContext(), 28f), AppUtils.dpToPx(getContext(), 28f));
        pressedCursor = BitmapHelper.instance.drawableToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.media_pb_cursor), AppUtils.dpToPx(getContext(), 33f), AppUtils.dpToPx(getContext(), 33f));
        currentCursor = normalCursor;
        cursorY = cursorX = 100;
    }


    /**
     * Rebuilds the arc shader from progress; the filled span runs clockwise from endAngle to
     * currentAngle. With progress 0.23, endAngle is 159 and currentAngle is 159 + 0.23 × 222 ≈
     * 210, so the stops are transparent up to 159/360, colored up to 210/360 and transparent up to
     * 1.
     */
    private void updateGradient() {

        float startAngle = (180 - sweepAngle) / 2;
        float endAngle = (180 + sweepAngle) / 2;

        float currentAngle = endAngle + progress * (360 - sweepAngle);
        // Angles past 360 wrap; at progress 1 the angle is 381, which becomes 21, equal to
        // startAngle.
        if (currentAngle > 360) {
            currentAngle -= 360;
        }

        int TRANSPARENT_COLOR = Color.argb(0, 1, 1, 1);
        int VALUE_COLOR = ContextCompat.getColor(getContext(), R.color.secondaryColor);
        // Once the arc has wrapped past 0°, the filled span splits in the gradient's 0–1 range
        // into 0 to currentAngle and endAngle to 1, with the part between left transparent.
        if (currentAngle <= startAngle) {
            gradientColors[0] = VALUE_COLOR;
            gradientColors[1] = VALUE_COLOR;

            gradientColors[2] = TRANSPARENT_COLOR;
            gradientColors[3] = TRANSPARENT_COLOR;

            gradientColors[4] = VALUE_COLOR;
            gradientColors[5] = VALUE_COLOR;

            gradientPositions[0] = 0;
            gradientPositions[1] = currentAngle / 360;
            gradientPositions[2] = gradientPositions[1];

            gradientPositions[3] = endAngle / 360;
            gradientPositions[4] = gradientPositions[3];
            gradientPositions[5] = 1;
        } else {
            gradientColors[0] = TRANSPARENT_COLOR;
            gradientColors[1] = TRANSPARENT_COLOR;

            gradientColors[2] = VALUE_COLOR;
            gradientColors[3] = VALUE_COLOR;

            gradientColors[4] = TRANSPARENT_COLOR;
            gradientColors[5] = TRANSPARENT_COLOR;

            gradientPositions[0] = 0;
            gradientPositions[1] = endAngle / 360;
            gradientPositions[2] = gradientPositions[1];

            gradientPositions[3] = currentAngle / 360;
            gradientPositions[4] = gradientPositions[3];
            gradientPositions[5] = 1;
        }

        // onDraw uses this paint without a null check, so this must run before the first draw,
        // which onSizeChanged ensures through updateCursor.
        if (progressPaint == null) {
            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(progressStrokeWidth);
        }

        // The shader is centered on the ring and is rebuilt on every call, so it follows any
        // change to centerX and centerY.
        Shader shader = new SweepGradient(centerX, centerY, gradientColors, gradientPositions);
        progressPaint.setShader(shader);
    }

    /**
     * Central refresh after progress changes: it places the cursor on the ring, rebuilds the arc,
     * updates the label and schedules a redraw. With radius 300 and progress 0.5 the angle is 159
     * + 111 = 270°, so the cursor sits 300 px straight above the center, because y grows downward.
     */
    private void updateCursor() {
        //caluate new cursor position, use cursorX and cursorY as fields
        float endAngle = (180 + sweepAngle) / 2;

        float correspondAngle = endAngle + progress * (360 - sweepAngle);
        if (correspondAngle > 360) {
            correspondAngle -= 360;
        }

        cursorX = centerX + (float) (radius * Math.cos(Math.toRadians(correspondAngle)));
        cursorY = centerY + (float) (radius * Math.sin(Math.toRadians(correspondAngle)));

        updateGradient();

        // The label is a child view, looked up once and cached; if it is absent, only the drawing
        // updates.
        if (volumeText == null) {
            volumeText = (TextView) findViewById(R.id.volume_value);
        }
        if (volumeText != null) {
            // Truncates to a whole percent, so 0.618 shows 61.
            String value = String.format(Locale.getDefault(), "%d", (int) (progress * 100));
            volumeText.setText(value);
        }
        invalidate();
    }

    /**
     * Updates only the display and does not send the level to volumeSender; callers that change
     * the real volume call setVolume themselves.
     */
    private void setProgress(float p){
        progress = p;
        updateCursor();
    }

    /**
     * Steps up by 0.1 and clamps, so 0.95 becomes 1.05 and is capped at 1; the display refreshes
     * before the level is sent.
     */
    public void increaseVolume() {
        progress += step;
        if (progress > 1) {
            progress = 1;
        }

        setProgress(progress);
        volumeSender.setVolume(progress);
    }

    /**
     * Mirror of increaseVolume that clamps at 0, so 0.05 becomes 0.
     */
    public void decreaseVolume() {
        progress -= step;
        if (progress < 0) {
            progress = 0;
        }

        setProgress(progress);
        volumeSender.setVolume(progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each id looked up here must exist in the inflated layout, because the result of
        // findViewById is used without a null check.
        findViewById(R.id.volume_mute).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                muteController.tap();
            }
        });
        findViewById(R.id.play_pause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each media button sends a key down and then a key up for its code, which makes
                // one complete press.
                keySender.setKey(44, true);
                keySender.setKey(44, false);
            }
        });
        findViewById(R.id.fast_forward).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.setKey(79, true);
                keySender.setKey(79, false);
            }
        });
        findViewById(R.id.fast_rewind).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.setKey(80, true);
                keySender.setKey(80, false);
            }
        });
        findViewById(R.id.previous_item).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.setKey(75, true);
                keySender.setKey(75, false);
            }
        });
        findViewById(R.id.next_item).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.setKey(78, true);
                keySender.setKey(78, false);
            }
        });

        // Reads the level from volumeSender off the UI thread each time the view is attached, then
        // shows it through setProgress.
        new VolumeLoadTask(this).execute();
    }

    /**
     * Holds the view only weakly so a pending task does not keep a detached view alive; both
     * callbacks skip their work if the view has been collected.
     */
    private static class VolumeLoadTask extends AsyncTask<Void, Void, Float>{
        WeakReference<MediaDashboardView> viewRef;
        VolumeLoadTask(MediaDashboardView view){
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Float doInBackground(Void... voids) {
            Log.e("ass","doInBackground: " );
            MediaDashboardView view = viewRef.get();
            // Fallback level used when the view is gone or every read fails.
            float result = 0.618f;
            if(view != null){
                boolean success = false;
                int count = 0;
                float volume;
                // Makes up to five reads and keeps the first non-negative value; a negative value
                // counts as a failed read and is retried at once with no delay.
                while(count < 5 && !success)
                {
                    volume = view.volumeSender.getVolume();
                    if(volume >= 0){
                        result = volume;
                        success = true;
                    }
                    count++;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Float volume){
            super.onPostExecute(volume);
            MediaDashboardView dashboardView = viewRef.get();
            if(dashboardView != null){
                // Runs on the UI thread; setProgress only redraws and does not send the loaded
                // level back to volumeSender.
                dashboardView.setProgress(volume);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background shader is built once, on the first draw, with the center known at that
        // moment, and then reused.
        if (backPaint == null) {
            backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backPaint.setStyle(Paint.Style.STROKE);
            backPaint.setStrokeWidth(backStrokeWidth);

            float angleRatio = sweepAngle / 360;
            int TRANSPARENT_COLOR = Color.argb(0, 1, 1, 1);
            int BACK1_COLOR = Color.argb(255, 0, 0, 0);

            // Start of the gap as a fraction of the circle: (0.5 − 138/360) / 2 ≈ 0.0583, which is
            // 21°. The gap ends at 0.0583 + 0.3833 ≈ 0.4417, which is 159°, matching startAngle
            // and endAngle in updateGradient.
            float gradientStart = (0.5f - angleRatio) / 2;
            int[] colors = {BACK1_COLOR, BACK1_COLOR, TRANSPARENT_COLOR,
                    TRANSPARENT_COLOR, BACK1_COLOR, BACK1_COLOR};
            float[] positions = {0, gradientStart, gradientStart, (gradientStart + angleRatio), (gradientStart + angleRatio), 1};
            Shader shader = new SweepGradient(centerX, centerY, colors, positions);
            backPaint.setShader(shader);
        }
        float backRadius = radius;

        // Drawing order is the black ring, then the colored arc over it, then the cursor bitmap
        // centered on cursorX and cursorY on top.
        canvas.drawCircle(centerX, centerY, backRadius, backPaint);

        canvas.drawCircle(centerX, centerY, radius, progressPaint);
        canvas.drawBitmap(currentCursor, cursorX - currentCursor.getWidth() / 2, cursorY - currentCursor.getHeight() / 2, null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the ring inside the view with room for half the 33dp pressed cursor plus a 10dp
        // margin. For a 600 px square at one pixel per dp this gives 300 − 16 − 10 = 274.
        radius = Math.min(w, h) / 2 - AppUtils.dpToPx(getContext(), 33f)/2 - AppUtils.dpToPx(getContext(), 10f);
        centerX = w / 2;
        centerY = h / 2;

        // Recomputes the cursor and the arc for the new center and radius.
        updateCursor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean capture = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press lands inside the bounds of the current cursor
                // bitmap; presses elsewhere go to the default handling.
                RectF cursorRect = new RectF(cursorX - currentCursor.getWidth() / 2, cursorY - currentCursor.getHeight() / 2,
                        cursorX + currentCursor.getWidth() / 2, cursorY + currentCursor.getHeight() / 2);

                if (event.getX() >= cursorRect.left && event.getX() <= cursorRect.right
                        && event.getY() >= cursorRect.top && event.getY() <= cursorRect.bottom) {
                    // While dragging, the mute icon is hidden and the numeric level is shown in
                    // its place; the release branch reverses this.
                    if (muteIcon == null) {
                        muteIcon = (ImageView) findViewById(R.id.volume_mute);
                    }
                    if (muteIcon != null) {
                        muteIcon.setVisibility(INVISIBLE);
                    }
                    if (volumeText == null) {
                        volumeText = (TextView) findViewById(R.id.volume_value);
                    }
                    if (volumeText != null) {
                        volumeText.setVisibility(VISIBLE);
                    }

                    currentCursor = pressedCursor;
                    invalidate();

                    capture = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a drag that began on the cursor ends here, because the pressed bitmap also
                // serves as the dragging flag.
                if (currentCursor == pressedCursor) {
                    currentCursor = normalCursor;
                    invalidate();

                    if (muteIcon == null) {
                        muteIcon = (ImageView) findViewById(R.id.volume_mute);
                    }
                    if (muteIcon != null) {
                        muteIcon.setVisibility(VISIBLE);
                    }
                    if (volumeText == null) {
                        volumeText = (TextView) findViewById(R.id.volume_value);
                    }
                    if (volumeText != null) {
                        volumeText.setVisibility(INVISIBLE);
                    }
                    capture = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentCursor == pressedCursor) {
                    // Projects the finger onto the ring by scaling the vector from the center to
                    // the finger to the radius; the distance is truncated to an int.
                    int el = (int) Math.sqrt((centerX - event.getX()) * (centerX - event.getX()) + (centerY - event.getY()) * (centerY - event.getY()));
                    float newBallX = centerX + (event.getX() - centerX) / el * radius;
                    float newBallY = (float) (centerY + (event.getY() - centerY) / el * radius);
                    // The angle is recovered from its sine, clamped to [−1, 1] so float error
                    // cannot push asin out of range. Because asin covers only −90° to 90°, points
                    // left of the center are mirrored with π − angle and negative angles are
                    // wrapped, giving 0 to 360° clockwise from the right, as on screen.
                    float agn = (newBallY - centerY) / radius;
                    if (agn > 1) {
                        agn = 1;
                    }

                    if (agn < -1) {
                        agn = -1;
                    }

                    double newBallAgn = Math.asin(agn);

                    //logic to adjust angle correspondingly
                    if (!(newBallX - centerX >= 0)) {
                        newBallAgn = Math.PI - newBallAgn;
                    }

                    if (newBallAgn < 0) {
                        // wrap negative angles into [0, 2π)
                        newBallAgn += 2 * Math.PI;
                    }

                    newBallAgn = Math.toDegrees(newBallAgn);

                    // Inside the bottom gap the drag snaps: the right half, 21° to 90°, sets full
                    // volume and the left half, 90° to 159°, sets zero, so the cursor stays at the
                    // nearer end of the track.
                    float startAngle = (180 - sweepAngle) / 2;
                    float endAngle = (180 + sweepAngle) / 2;
                    if ((newBallAgn > startAngle) && (newBallAgn < (startAngle + sweepAngle / 2))) {
                        progress = 1;
                        volumeSender.setVolume(progress);
                        updateCursor();
                        capture = true;
                        break;
                    }

                    if ((newBallAgn < endAngle) && (newBallAgn >= (startAngle + sweepAngle / 2))) {
                        progress = 0;
                        volumeSender.setVolume(progress);
                        updateCursor();
                        capture = true;
                        break;
                    }

                    // Outside the gap the cursor takes the projected point directly instead of
                    // going through updateCursor.
                    cursorX = newBallX;
                    cursorY = newBallY;

                    // Angles below startAngle have wrapped past 0°, so 360 is added back. At 10°
                    // this gives (201 + 10) / 222 ≈ 0.95, and at 270° the else branch gives (270 −
                    // 159) / 222 = 0.5.
                    if (newBallAgn < startAngle) {
                        //quad IV
                        progress = (float) (((360 - endAngle) + newBallAgn) / (360 - sweepAngle));
                    } else {
                        progress = (float) ((newBallAgn - endAngle) / (360 - sweepAngle));
                    }

                    // Same refresh as updateCursor without the cursor placement: arc, label, sent
                    // level and redraw.
                    updateGradient();

                    if (volumeText == null) {
                        volumeText = (TextView) findViewById(R.id.volume_value);
                    }
                    if (volumeText != null) {
                        String value = String.format(Locale.getDefault(), "%d", (int) (progress * 100));
                        volumeText.setText(value);
                    }
                    volumeSender.setVolume(progress);
                    invalidate();

                    capture = true;
                }
                break;
        }
        // Events the dial does not consume go to the default handler.
        return capture || super.onTouchEvent(event);
    }
}
