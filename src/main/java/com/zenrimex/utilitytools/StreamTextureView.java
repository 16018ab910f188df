/*
 * A TextureView that turns touches into pointer input in one of two modes picked by touchMode. In
 * trackpad mode dispatchTouchEvent sends each event first to handleTrackpadEvent, which moves a
 * cursor with relative finger motion, then to a gesture detector for taps and two-finger
 * scrolling, and to a scale detector that zooms matr around the cursor. Clicks and wheel steps go
 * out as mouse reports through PointerSender. In multitouch mode each event becomes one packet of
 * per-pointer records, mapped back through the inverse of matr and sent on the connection that
 * ScreenReceiverActivity provides. matr is shared by the zoom listener, the cursor math and the
 * packet builder, and the activity must be set for cursor updates and panning.
 */
package com.zenrimex.utilitytools;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;

import com.zenrimex.input.PointerSender;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.ui.KeyInputConnection;
import com.zenrimex.util.AppUtils;

public final class StreamTextureView extends TextureView {
    /**
     * Each button tap is sent as a report with one flag set, followed by an all-released report.
     * The first flag is used for one-finger taps and the third for quick second-finger taps; the
     * last byte carries wheel steps.
     */
    private final PointerSender inputSender = new PointerSender();

    private ScreenReceiverActivity activity;
    /**
     * Maps unzoomed view coordinates to where they appear on screen. onScale post-scales it, and
     * its inverse maps screen touches back into unzoomed space.
     */
    private Matrix matr = new Matrix();

    /**
     * onScale sets this and each ACTION_DOWN clears it; while it is set, two-finger scroll sends
     * nothing.
     */
    private boolean scaling;
    /**
     * The finger delta is scaled here before mapping through matr. At zoom 2, a 10 px finger move
     * adds 11 units to cursorPos, which lands 22 px further on screen.
     */
    private final float sensitivity = 1.1f;
    private PointF cursorPos = new PointF(0f, 0f);
    /** Where the moving finger was at the last event, so each move adds the way since then. */
    private float lastX, lastY;
    private boolean cursorInitialized;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private TouchMode touchMode = TouchMode.TRACKPAD;
    /**
     * 2 header bytes plus ten 16-byte pointer records: 2 + 10 * 16 = 162.
     */
    private final byte[] packetBuffer = new byte[162];

    /**
     * Cursor math runs in screen space: cursorPos plus the scaled delta is mapped through matr,
     * clamped, then mapped back. With the identity matrix, cursor (100,100), lastX 50 and a move
     * to 60 gives x = 100 + 10 * 1.1 = 111. The result is then kept within 0..getWidth().
     */
    private final boolean handleTrackpadEvent(MotionEvent event) {
        Matrix matr;
        // Only one-finger moves steer the cursor; two-finger moves are left to the scroll and
        // scale detectors.
        if (event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float[] cursor = new float[2];
            PointF cursorPos = this.cursorPos;
            cursor[0] = cursorPos.x;
            cursor[1] = cursorPos.y;
            cursor[0] += (event.getX(0) - lastX) * sensitivity;
            cursor[1] += (event.getY(0) - lastY) * sensitivity;
            lastX = event.getX(0);
            lastY = event.getY(0);
            float[] topLeft = new float[]{0f, 0f};
            float[] bottomRight = new float[]{(float) getWidth(), (float) getHeight()};
            // Mapping the cursor and both content corners through the same matrix clamps the
            // cursor to the content rectangle as drawn under the current zoom.
            this.matr.mapPoints(cursor);
            matr = this.matr;
            // The clamp takes topLeft as the top-left and bottomRight as the bottom-right corner,
            // which holds only while matr has no rotation or mirroring.
            matr.mapPoints(topLeft);
            matr = this.matr;
            matr.mapPoints(bottomRight);
            if (cursor[0] < topLeft[0]) {
                cursor[0] = topLeft[0];
            }
            if (cursor[1] < topLeft[1]) {
                cursor[1] = topLeft[1];
            }
            if (cursor[0] > bottomRight[0]) {
                cursor[0] = bottomRight[0];
            }
            if (cursor[1] > bottomRight[1]) {
                cursor[1] = bottomRight[1];
            }

            // Mapping back keeps cursorPos in unzoomed coordinates, which is the space onLayout
            // and onScale expect.
            matr = new Matrix();
            this.matr.invert(matr);
            matr.mapPoints(cursor);
            cursorPos.x = cursor[0];
            cursorPos.y = cursor[1];

            ScreenReceiverActivity activity = this.activity;
            if (activity != null) {
                activity.sendCursorPosition(cursorPos);
            }
        }

        switch (event.getActionMasked()) {
            // Resetting lastX/lastY here stops the first move from jumping by the distance since
            // the previous gesture.
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                lastX = event.getX(0);
                lastY = event.getY(0);
                break;
            // The activity gets the cursor's on-screen position so it can pan toward it.
            case MotionEvent.ACTION_UP:
                float[] cursorPoint = new float[]{cursorPos.x, cursorPos.y};
                this.matr.mapPoints(cursorPoint);
                if (activity != null) {
                    activity.panToCursor(cursorPoint);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // getDownTime is when the gesture's first finger went down. So this measures from
                // that first touch: a second finger lifted 80 ms after it counts as a tap.
                long pressTimeSpan = event.getEventTime() - event.getDownTime();
                if (pressTimeSpan < 100) {// quick second-finger tap: press and release
                    inputSender.setMouseReport(false, false, true, (byte) 0, (byte) 0, (byte) 0);
                    inputSender.setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0);
                } else {// release only
                    inputSender.setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0);
                }
                // The finger that stays down moves the cursor from where it is now.
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(rest);
                lastY = event.getY(rest);
                break;
        }
        return true;
    }

    /**
     * Called from the constructor. dispatchTouchEvent skips a detector that is still null.
     */
    private final void initDetectors() {
        gestureDetector = new GestureDetectorCompat(this.getContext(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
    }

    /**
     * Builds a packet with byte 0 = 0x14, byte 1 = pointer count, then one 16-byte record per
     * pointer. Each record holds the pointer id, flags and a position normalised to the view size;
     * with the identity matrix, x = 540 on a 1080-wide view becomes 0.5. The pointer at the action
     * index gets its own flags on down and up, and every other pointer gets the end flags.
     */
    private final boolean handleMultiTouchEvent(MotionEvent event) {
        int pointerNum = event.getPointerCount();
        packetBuffer[0] = (byte) 0x14;
        packetBuffer[1] = (byte) pointerNum;
        int index = 2;

        // each touch point takes 16 bytes in the packet
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:  // 第一个手指按下
            case MotionEvent.ACTION_POINTER_DOWN: // 下一个手指按下
                for (int i = 0; i < pointerNum; i++) {
                    float[] touchPoint = new float[]{event.getX(i), event.getY(i)};
                    Matrix matr = new Matrix();
                    this.matr.invert(matr);
                    matr.mapPoints(touchPoint);
                    ScreenStreamHeader xTouchHeader = (i == event.getActionIndex()) ?
                            new ScreenStreamHeader(event.getPointerId(i), ScreenStreamHeader.companion.getFlagKeyFrame() | ScreenStreamHeader.companion.getFlagAudio() | ScreenStreamHeader.companion.getFlagSync(), touchPoint[0] / this.getWidth(), touchPoint[1] / this.getHeight()) :
                            new ScreenStreamHeader(event.getPointerId(i), ScreenStreamHeader.companion.getFlagEnd() | ScreenStreamHeader.companion.getFlagAudio() | ScreenStreamHeader.companion.getFlagSync(), touchPoint[0] / this.getWidth(), touchPoint[1] / this.getHeight());
                    xTouchHeader.writeTo(packetBuffer, index);
                    index += 16;
                }
                break;
            // On a move, every pointer carries the same flag set.
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < pointerNum; i++) {
                    float[] touchPoint = new float[]{event.getX(i), event.getY(i)};
                    Matrix matr = new Matrix();
                    this.matr.invert(matr);
                    matr.mapPoints(touchPoint);
                    ScreenStreamHeader xTouchHeader = new ScreenStreamHeader(event.getPointerId(i), ScreenStreamHeader.companion.getFlagEnd() | ScreenStreamHeader.companion.getFlagAudio() | ScreenStreamHeader.companion.getFlagSync(), touchPoint[0] / this.getWidth(), touchPoint[1] / this.getHeight());
                    xTouchHeader.writeTo(packetBuffer, index);
                    index += 16;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                for (int i = 0; i < pointerNum; i++) {
                    float[] touchPoint = new float[]{event.getX(i), event.getY(i)};
                    Matrix matr = new Matrix();
                    this.matr.invert(matr);
                    matr.mapPoints(touchPoint);
                    ScreenStreamHeader xTouchHeader = (i == event.getActionIndex()) ?
                            new ScreenStreamHeader(event.getPointerId(i), ScreenStreamHeader.companion.getFlagUp(), touchPoint[0] / this.getWidth(), touchPoint[1] / this.getHeight()) :
                            new ScreenStreamHeader(event.getPointerId(i), ScreenStreamHeader.companion.getFlagEnd() | ScreenStreamHeader.companion.getFlagAudio() | ScreenStreamHeader.companion.getFlagSync(), touchPoint[0] / this.getWidth(), touchPoint[1] / this.getHeight());
                    xTouchHeader.writeTo(packetBuffer, index);
                    index += 16;
                }
                break;
        }

        // index stays 2 for actions not handled above, such as ACTION_CANCEL, so nothing is sent.
        // Otherwise the length is 2 + 16 * pointerNum.
        if (index > 2) {
            // The connection is looked up on each event; when it is null the packet is dropped.
            UdpConnection net = ScreenReceiverActivity.Companion.getDevice();
            if (net != null)
                net.enqueue(packetBuffer, index);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The trackpad handler runs before the detectors, so an ACTION_DOWN clears scaling before
        // the scale detector can set it again. Every event is consumed.
        if (touchMode == TouchMode.TRACKPAD) {
            handleTrackpadEvent(event);

            GestureDetectorCompat gestureDetector = this.gestureDetector;
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }

            ScaleGestureDetector scaleDetector = this.scaleDetector;
            if (scaleDetector != null) {
                scaleDetector.onTouchEvent(event);
            }
        } else if (touchMode == TouchMode.MULTITOUCH) {
            handleMultiTouchEvent(event);
        }
        return true;
    }

    public StreamTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors();
    }

    public final boolean isScaling() {
        return scaling;
    }


    public final ScreenReceiverActivity getActivity() {
        return this.activity;
    }

    public final PointF getCursorPos() {
        return this.cursorPos;
    }

    public final Matrix getMatr() {
        return this.matr;
    }

    public final TouchMode getTouchMode() {
        return touchMode;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        Log.e("ds", "onCreateInputConnection");
        return new KeyInputConnection(this, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w, h;
        ImageView view;
        super.onLayout(changed, left, top, right, bottom);
        // The cursor is placed only on the first layout. It is offset by half the size of the
        // image from getCursorView, so that image is centred. With no activity set yet, the
        // offset is 0 and the cursor sits at the exact centre.
        if (!cursorInitialized) {
            ScreenReceiverActivity activity = this.activity;
            w = (activity != null && (view = activity.getCursorView()) != null) ? view.getWidth() : 0;
            activity = this.activity;
            h = (activity != null && (view = activity.getCursorView()) != null) ? view.getHeight() : 0;
            this.cursorPos.x = (this.getWidth() / 2f - w / 2f);
            this.cursorPos.y = (this.getHeight() / 2f - h / 2f);
            this.cursorInitialized = true;
        }
    }

    public final void setActivity(ScreenReceiverActivity activity) {
        this.activity = activity;
    }

    /**
     * The trackpad handler writes into whatever object is held here, and getCursorPos returns that
     * same live object.
     */
    public final void setCursorPos(PointF cursorPos) {
        this.cursorPos = cursorPos;
    }

    /**
     * MatrixAnimation instances created earlier keep the previous Matrix reference, so only later
     * zooms use the new one.
     */
    public final void setMatr(Matrix matr) {
        this.matr = matr;
    }

    public final void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    public final void setTouchMode(TouchMode touchMode) {
        this.touchMode = touchMode;
    }

    /**
     * Taps become click press/release report pairs, and two-finger drags become wheel steps.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            inputSender.setMouseReport(true, false, false, (byte) 0, (byte) 0, (byte) 0);
            inputSender.setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Sends two full press/release pairs of the first button.
            inputSender.setMouseReport(true, false, false, (byte) 0, (byte) 0, (byte) 0);
            inputSender.setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0);
            inputSender.setMouseReport(true, false, false, (byte) 0, (byte) 0, (byte) 0);
            inputSender.setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean xDir;
            boolean yDir;
            float distance;
            if (e2 != null && e2.getPointerCount() == 2 && e2.getHistorySize() > 0 && !isScaling()) {
                xDir = (e2.getX(0) - e2.getHistoricalX(0, 0)) * (e2.getX(1) - e2.getHistoricalX(1, 0)) > 0;
                yDir = (e2.getY(0) - e2.getHistoricalY(0, 0)) * (e2.getY(1) - e2.getHistoricalY(1, 0)) > 0;
                if (xDir && yDir) {
                    final float dx = Math.abs(e2.getX(0) - e2.getX(1));
                    final float dy = Math.abs(e2.getY(0) - e2.getY(1));
                    distance = (float) Math.sqrt((dx * dx + dy * dy));
                    distance = AppUtils.pxToDp(distance, getContext());
                    Log.e("onScroll", String.valueOf(distance));
                    // Fingers more than 150 dp apart are treated as not scrolling.
                    if (distance < 150) {
                        // distanceY is the previous position minus the current one, so a positive
                        // value means the fingers moved up, which sends -1.
                        if (distanceY > 0) {
                            inputSender.setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) (-1));
                        } else {
                            inputSender.setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 1);
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Zooms about the cursor's on-screen point rather than the gesture focus.
     */
    public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (detector != null) {
                setScaling(true);
                float[] cursor = new float[]{cursorPos.x, cursorPos.y};
                matr.mapPoints(cursor);
                Log.e("onScale", detector.getFocusX() + ", " + detector.getFocusY() + ", " + cursor[0] + ", " + cursor[1]);
                // The cursor point stays fixed on screen. For example, cursor at screen (200,300)
                // with factor 1.1 maps back to (200,300), while the content around it grows.
                matr.postScale(detector.getScaleFactor(), detector.getScaleFactor(), cursor[0], cursor[1]);
                // A zero-duration animation with fill-after applies matr as the view's drawing
                // transform and keeps it after the animation ends.
                MatrixAnimation animation = new MatrixAnimation(matr);
                animation.setDuration(0L);
                animation.setFillAfter(true);
                StreamTextureView.this.startAnimation((Animation) animation);
                return true;
            } else {
                return super.onScale(detector);
            }
        }
    }

    /**
     * Holds a reference to the given Matrix and copies its current contents into the
     * transformation on each frame.
     */
    public static final class MatrixAnimation extends Animation {
        private final Matrix matrix;

        public MatrixAnimation(Matrix m) {
            super();
            this.matrix = m;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (t != null) {
                Matrix tmpOld0 = t.getMatrix();
                if (tmpOld0 != null) {
                    tmpOld0.set(this.matrix);
                }
            }

        }
    }

    /**
     * Chooses how dispatchTouchEvent interprets touches.
     */
    public static enum TouchMode {
        TRACKPAD,
        MULTITOUCH
    }
}
