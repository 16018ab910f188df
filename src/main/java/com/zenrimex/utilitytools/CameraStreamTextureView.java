/*
 * A TextureView whose content, while zoom is enabled, can be pinch-scaled and panned with one
 * finger through one shared Matrix that is passed to setTransform. Touch events feed a
 * ScaleGestureDetector, whose ScaleListener handles scaling, while single-pointer moves pan
 * directly in dispatchTouchEvent. Every candidate transform is built on a copy and accepted only
 * if isTransformValid says the content still covers the whole view. Keyboard input from an input
 * method is routed through a KeyInputConnection.
 */
package com.zenrimex.utilitytools;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenrimex.ui.KeyInputConnection;

public class CameraStreamTextureView extends TextureView {

    ScaleGestureDetector scaleDetector;
    /**
     * Current content transform, shared by panning and scaling; it starts as identity, meaning the
     * content exactly fills the view.
     */
    Matrix matrix;
    boolean zoomEnabled;
    /** Where the moving finger was at the last event, so each move pans by the way since then. */
    float lastX, lastY;

    public CameraStreamTextureView(Context context, AttributeSet set) {
        super(context, set);
        matrix = new Matrix();
        zoomEnabled = false;
        setupScaleDetector();
    }

    private void setupScaleDetector() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isZoomEnabled()) {
            Log.e("ds", "dispatchTouchEvent:isEnableZoom ");
            // The detector sees every event, including moves, so a pinch can start at any time.
            scaleDetector.onTouchEvent(ev);
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = ev.getX(0);
                lastY = ev.getY(0);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // The finger that stays down pans from where it is now.
                int rest = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(rest);
                lastY = ev.getY(rest);
            }
            // Panning needs exactly one pointer, so two-finger pinch moves never also translate
            // the image.
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && ev.getPointerCount() == 1) {
                //single point touch scrolling
                float dx = ev.getX(0) - lastX;
                float dy = ev.getY(0) - lastY;
                lastX = ev.getX(0);
                lastY = ev.getY(0);
                // Translate a copy, so a rejected move leaves matrix and the shown image
                // unchanged.
                Matrix tryTransform = new Matrix(matrix);
                tryTransform.postTranslate(dx, dy);
                if (isTransformValid(tryTransform)) {
                    matrix = tryTransform;
                    CameraStreamTextureView.this.setTransform(matrix);
                }
            }
        }
        // The event is always reported as handled, and super is not called, so the View's own
        // touch handling never runs.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new KeyInputConnection(this, false);
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // First try scaling about the pinch focus, as detected.
            Matrix tryTransform = new Matrix(matrix);
            tryTransform.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            if (isTransformValid(tryTransform)) {
                matrix = tryTransform;
                CameraStreamTextureView.this.setTransform(matrix);
            } else {
                // Map the view's four corners through the current matrix to find where the
                // content's corners sit on screen.
                float[] edge = new float[8];
                float width = getWidth();
                float height = getHeight();
                edge[0] = 0;
                edge[1] = 0;
                edge[2] = width;
                edge[3] = 0;
                edge[4] = width;
                edge[5] = height;
                edge[6] = 0;
                edge[7] = height;
                matrix.mapPoints(edge);
                Log.e("ds", "onScale: " + width + ": " + height + "   " + edge[0] + "," + edge[1] + ", " + edge[2] + "," + edge[3] + ", " + edge[4] + "," + edge[5] + ", " + edge[6] + "," + edge[7]);
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // If the content exactly spans the view's width or height, as with the identity
                // matrix, any shrink would uncover the view, so fall back to identity.
                if ((edge[0] == 0 && edge[2] == width) || (edge[1] == 0 && edge[5] == height)) {
                    matrix.reset();
                } else {
                    // scale around the view edge that the image already touches
                    if (Math.abs(edge[0] - 0) < 10) {
                        focusX = 0;
                    }
                    if (Math.abs(edge[2] - width) < 10) {
                        focusX = width;
                    }
                    if (Math.abs(edge[1] - 0) < 10) {
                        focusY = 0;
                    }
                    if (Math.abs(edge[5] - height) < 10) {
                        focusY = height;
                    }

                    tryTransform = new Matrix(matrix);
                    tryTransform.postScale(detector.getScaleFactor(), detector.getScaleFactor(), focusX, focusY);
                    if (isTransformValid(tryTransform)) {
                        matrix = tryTransform;
                    } else {
                        // Even the edge-pinned scale would uncover the view, so show the unzoomed
                        // image.
                        Log.e("ds", "reset: ");
                        matrix.reset();
                    }
                }

            }

            // Applied on every path, including after a reset.
            CameraStreamTextureView.this.setTransform(matrix);

            return true;
        }
    }

    /**
     * Returns true only if the inverse of transform maps every view corner inside the content
     * rectangle, so the content covers the view. Example: 100x100 view, scale 2 about (50,50)
     * gives inverse corners 25 and 75, which is valid; scale 0.5 maps corner 0 to -50, which is
     * invalid.
     */
    private boolean isTransformValid(Matrix transform) {
        //check if transform cause the image to lose its width or height
        //only do the check, not change the transform
        float[] edge = new float[8];
        float width = getWidth();
        float height = getHeight();
        edge[0] = 0;
        edge[1] = 0;
        edge[2] = width;
        edge[3] = 0;
        edge[4] = width;
        edge[5] = height;
        edge[6] = 0;
        edge[7] = height;


        // The inverse takes screen points back into content coordinates.
        Matrix inverse = new Matrix();
        transform.invert(inverse);
        inverse.mapPoints(edge);
        Log.e("ds", "isTransformValid: " + edge[0] + "," + edge[1] + ", " + edge[2] + "," + edge[3] + edge[4] + "," + edge[5] + ", " + edge[6] + "," + edge[7]);
        for (float f : edge) {
            // A negative coordinate means that view corner lies left of or above the content.
            if (f < 0) {
                return false;
            }
        }

        // A coordinate beyond the view size means the corner lies right of or below the content.
        if (edge[0] > width ||
                edge[2] > width ||
                edge[4] > width ||
                edge[6] > width ||
                edge[1] > height ||
                edge[3] > height ||
                edge[5] > height ||
                edge[7] > height) {
            return false;
        } else {
            return true;
        }
    }
}
