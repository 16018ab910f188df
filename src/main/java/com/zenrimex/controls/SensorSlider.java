/*
 * Draws an on-screen slider whose thumb position, a ratio from -1 to 1, is sent as the value of a
 * configurable axis. The ratio comes from touch, projected onto the rotated bar, or from an
 * accelerometer or gyroscope reading mapped through a min/max window; a toggle button, which
 * updateToggleButton adds when sensorType is not -1, switches sensor input on and off. Touch and
 * sensor updates follow one path: set ratio, pass it to setAxisValue, send the shared axis state,
 * rebuild the bar and thumb matrices, then invalidate. The nested SliderEditor edits these
 * settings through the listener classes and the static helpers at the end; saveConfig writes them
 * as XML.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import com.zenrimex.core.R;
import com.zenrimex.util.BitmapHelper;

/**
 * Lays out as a square of side size centred on (centerX, centerY); its box is kept as fractions of
 * the parent's width and height.
 */
public final class SensorSlider extends ControlView {

    /**
     * Angles in degrees integrated from gyroscope rates, one per axis, each clamped to -90..90 and
     * zeroed when lastTimestamp is 0.
     */
    private float gyroY;
    private float gyroZ;
    private float gyroX;
    /**
     * Rotation of bar and thumb about the square's centre in degrees, applied with
     * Matrix.postRotate, so positive values turn clockwise on screen; the editor offers 0..360.
     */
    private float sliderRotation;
    /**
     * Axis id passed to setAxisValue with each new ratio.
     */
    private int axisType;
    /**
     * Centre of the control as fractions of the parent size; updateMatrices derives mx and my from
     * it.
     */
    private float centerX;
    private float centerY;
    /**
     * barWidth scales the parent's shorter side into size; barHeight, thumbWidth and thumbHeight
     * are fractions of size.
     */
    private float barWidth;
    private float barHeight;
    private float thumbWidth;
    private float thumbHeight;
    private Bitmap barBitmap;
    private Bitmap thumbBitmap;
    /**
     * Parent size in pixels, refreshed from an MRatioLayout parent in updateMatrices; until then
     * the constructor's 1280x1024 is used, also by setBarImage and setThumbImage.
     */
    private float viewWidth;
    private float viewHeight;
    /**
     * Side of the square control in pixels: the shorter of viewWidth and viewHeight times
     * barWidth.
     */
    private float size;
    private Matrix barMatrix;
    private Matrix thumbMatrix;
    private BitmapDrawable checkedDrawable;
    private BitmapDrawable uncheckedDrawable;
    private View toggleView;
    /**
     * -1 means no sensor and no toggle button, 1 selects the gyroscope, and other values the
     * accelerometer.
     */
    private int sensorType;
    private SensorManager sensorManager;
    /**
     * Event component 0, 1 or 2 that sets the ratio; other values leave the ratio unchanged on
     * sensor events.
     */
    private int sensorAxis;
    private Sensor sensor;
    /**
     * Thumb position from -1 at the bar's start through 0 at its centre to 1 at its end, measured
     * before rotation.
     */
    private float ratio;
    /**
     * Fractions 0..1 of the full sensor range that bound the window mapped onto -1..1 in getRatio.
     */
    private float minRatio;
    private float maxRatio;
    private boolean autoReset;
    /**
     * Timestamp of the last gyroscope event in nanoseconds; 0 marks that integration must restart
     * from zero angles.
     */
    private long lastTimestamp;
    /**
     * Whether sensor input is currently switched on by the toggle button.
     */
    private boolean toggled;

    /**
     * Extra listener given every sensor event while the control is in edit mode; the editor
     * installs a SensorRatioListener here.
     */
    private SensorEventListener sensorListener;
    /**
     * Registered with the SensorManager for the chosen sensor; turns each event into a new ratio
     * and, in edit mode, forwards the event to sensorListener.
     */
    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // integrate the gyroscope's angular speed into angles, clamped to [-90, 90]
            if (sensor != null && sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // First event after a restart: taking its own timestamp makes dT 0, so the angles
                // start at zero instead of jumping by the time since some older event.
                if (lastTimestamp == 0) {
                    lastTimestamp = event.timestamp;
                    gyroX = 0;
                    gyroY = 0;
                    gyroZ = 0;
                }

                // SensorEvent timestamps are in nanoseconds, so 1e-9 gives seconds; events
                // 20,000,000 ns apart give dT = 0.02.
                float dT = (event.timestamp - lastTimestamp) * 1e-09F;

                // Rate in rad/s times seconds times 180/pi adds degrees: 1.5 rad/s over 0.02 s
                // adds about 1.72 degrees.
                gyroX += event.values[0] * dT * 57.29578F;
                if (gyroX < -90)
                    gyroX = -90;
                else if (gyroX > 90)
                    gyroX = 90;

                gyroY += event.values[1] * dT * 57.29578F;
                if (gyroY < -90)
                    gyroY = -90;
                else if (gyroY > 90)
                    gyroY = 90;

                gyroZ += event.values[2] * dT * 57.29578F;
                if (gyroZ < -90)
                    gyroZ = -90;
                else if (gyroZ > 90)
                    gyroZ = 90;

                // Stored after all three axes so the next event integrates only its own interval.
                lastTimestamp = event.timestamp;

            }

            boolean supported = true;

            // The chosen component becomes ratio and is sent under axisType; an axis outside 0..2
            // skips the send and redraw but the event is still forwarded below.
            switch (sensorAxis) {
                case 0:
                    ratio = getRatio(0, event);
                    setAxisValue(getAxisType(), ratio);
                    Log.e("ds", "getRatioX " + ratio);
                    break;
                case 1:
                    ratio = getRatio(1, event);
                    setAxisValue(getAxisType(), ratio);
                    Log.e("ds", "getRatioY " + ratio);
                    break;
                case 2:
                    ratio = getRatio(2, event);
                    setAxisValue(getAxisType(), ratio);
                    Log.e("ds", "getRatioZ " + ratio);
                    break;

                default:
                    supported = false;

            }
            // Send the shared axis state first, then reposition the thumb from the new ratio and
            // redraw.
            if (supported) {
                ControlView.getAxisState().send();
                updateMatrices();
                invalidate();
            }

            // Only in edit mode does the editor's listener see events, which moves its
            // live-reading thumb.
            if (isEditing() && sensorListener != null)
                sensorListener.onSensorChanged(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (isEditing() && sensorListener != null)
                sensorListener.onAccuracyChanged(sensor, accuracy);
        }

        // Maps a reading to -1..1. The window [minA, maxA] is minRatio and maxRatio applied to the
        // full range, ±9.81 for the accelerometer or ±90 degrees for the integrated gyro angle;
        // readings outside it are clamped and the window's centre maps to 0.
        public float getRatio(int index, SensorEvent event) {
            float a = 0.0f;
            float minA = 0.0f;
            float maxA = 0.0f;

            if (sensor != null && sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Accelerometer: the raw value of the chosen component, in m/s².
                a = event.values[index];


                switch (index) {
                    case 0:
                        // Ratios 0..1 span -9.81..9.81; the defaults 0.191 and 0.809 give about
                        // -6.06 and 6.06.
                        minA = getMinRatio() * 19.62f - 9.81f;
                        maxA = getMaxRatio() * 19.62f - 9.81f;
                        break;
                    case 1:
                        minA = getMinRatio() * 19.62f - 9.81f;
                        maxA = getMaxRatio() * 19.62f - 9.81f;
                        break;
                    case 2:
                        minA = getMinRatio() * 19.62f - 9.81f;
                        maxA = getMaxRatio() * 19.62f - 9.81f;
                        break;
                }
                // keep a minimum span between the lower and upper bound
                if (minA + 1.176f > 9.81f)
                    minA = 8.634001f;
                // With minRatio = maxRatio = 0.5 both bounds are 0, so maxA becomes 1.176; in this
                // branch the span is never zero, which keeps the final division finite.
                maxA = maxA < minA + 1.176f ? minA + 1.176f : maxA;

            } else if (sensor != null && sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Gyroscope: uses the integrated angle rather than the event's rate, with ratios
                // 0..1 spanning -90..90 degrees; the defaults give about -55.6..55.6.
                switch (index) {
                    case 0:
                        a = gyroX;
                        minA = getMinRatio() * 180.0f - 90.0f;
                        maxA = getMaxRatio() * 180.0f - 90.0f;
                        break;
                    case 1:
                        a = gyroY;
                        minA = getMinRatio() * 180.0f - 90.0f;
                        maxA = getMaxRatio() * 180.0f - 90.0f;
                        break;
                    case 2:
                        a = gyroZ;
                        minA = getMinRatio() * 180.0f - 90.0f;
                        maxA = getMaxRatio() * 180.0f - 90.0f;
                        break;
                }

                // Same minimum span in degrees: minA is capped at 80 and maxA kept at least 10
                // above it.
                if (minA + 10 > 90)
                    minA = 80;
                maxA = maxA < minA + 10 ? minA + 10 : maxA;

            }
            // Clamp, then scale: with accelerometer defaults, 3.0 gives (3.0 - 0) / 6.06 ≈ 0.49,
            // while 9.0 clamps to 6.06 and gives 1.
            if (a < minA)
                a = minA;
            else if (a > maxA)
                a = maxA;
            return (a - (maxA + minA) / 2) / ((maxA - minA) / 2);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // Both bitmaps and matrices must exist; the bar is drawn first so the thumb lies over it.
        super.onDraw(canvas);

        if (barBitmap != null && thumbBitmap != null && barMatrix != null && thumbMatrix != null) {
            canvas.drawBitmap(barBitmap, barMatrix, null);
            canvas.drawBitmap(thumbBitmap, thumbMatrix, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The toggle button is a square of 0.4 times the shorter side, centred horizontally on the
        // bottom edge: a 200x300 view gets an 80 px button at left 60, top 220, right 140, bottom
        // 300.
        int width = r - l;
        int height = b - t;
        if (this.toggleView != null) {
            double buttonSize = 0.4D * ((double) (width > height ? height : width));
            View button = this.toggleView;
            if (button != null) {
                button.layout((int) (((double) width - buttonSize) / 2),
                        (int) ((double) height - buttonSize),
                        (int) (((double) width + buttonSize) / 2), height);
            }
        }
        // Rebuilt on every layout so bar and thumb follow changes in the parent's size.
        updateMatrices();
    }

    public boolean isAutoReset() {
        return autoReset;
    }

    public void setAutoReset(boolean b) {
        autoReset = b;
    }

    public int getAxisType() {
        return axisType;
    }

    public void setAxisType(int axisType) {
        this.axisType = axisType;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
        updateMatrices();
    }

    public float getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
        updateMatrices();
    }

    public float getThumbWidth() {
        return thumbWidth;
    }

    /**
     * Unlike the bar setters, the thumb setters do not rebuild the matrices; a new thumb size
     * appears after the next updateMatrices.
     */
    public void setThumbWidth(float thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public float getThumbHeight() {
        return thumbHeight;
    }

    public void setThumbHeight(float thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    /**
     * Plain accessors; unlike the private setSliderRotation, this setter does not rebuild the
     * matrices.
     */
    public float getSliderRotation$core_release() {
        return sliderRotation;
    }

    public void setSliderRotation$core_release(float sliderRotation) {
        this.sliderRotation = sliderRotation;
    }

    public int getSensorType() {
        return sensorType;
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    public int getSensorAxis() {
        return sensorAxis;
    }

    /**
     * Takes effect on the next sensor event; nothing is recomputed here.
     */
    public void setSensorAxis(int sensorAxis) {
        this.sensorAxis = sensorAxis;
    }

    public float getMinRatio() {
        return minRatio;
    }

    /**
     * minRatio and maxRatio are read on each sensor event; the editor writes them as thumb value /
     * 100.
     */
    public void setMinRatio(float minRatio) {
        this.minRatio = minRatio;
    }

    public float getMaxRatio() {
        return maxRatio;
    }

    public void setMaxRatio(float maxRatio) {
        this.maxRatio = maxRatio;
    }

    /**
     * Keeps the toggle button in step with sensorType: removed when it is -1, created once
     * otherwise, and left alone if it already exists.
     */
    public final void updateToggleButton() {
        if (sensorType == -1) {
            if (toggleView != null) {
                removeView(toggleView);
                toggleView = null;
            }
        } else if (toggleView == null) {
            toggleView = new Button(getContext());
            // Both states are rendered to 100x100 bitmaps up front so toggleMode only swaps
            // backgrounds.
            checkedDrawable = new BitmapDrawable(getResources(), BitmapHelper.instance.drawableToBitmap(
                    ContextCompat.getDrawable(getContext(), R.drawable.toggle_check),
                    100,
                    100
            ));
            uncheckedDrawable = new BitmapDrawable(getResources(), BitmapHelper.instance.drawableToBitmap(
                    ContextCompat.getDrawable(getContext(), R.drawable.toggle_uncheck),
                    100,
                    100
            ));
            // A newly created button shows the unchecked image.
            View button = toggleView;
            if (button != null) {
                button.setBackground(uncheckedDrawable);
            }

            button = toggleView;
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // Clicks switch sensing only outside edit mode.
                        if (!isEditing())
                            toggleMode();
                    }
                });
            }

            addView(toggleView);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // With a toggle button present, touches go through normal dispatch, so the button gets its
        // clicks and dragging does not move the thumb.
        if (toggleView != null)
            return super.dispatchTouchEvent(event);
        else if (event != null) {
            // In edit mode the superclass handles the touch.
            if (this.isEditing())
                return super.dispatchTouchEvent(event);
            else {
                // Outside edit mode the control takes the whole gesture: down and move set the
                // ratio from the touch point, and down also vibrates.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        updateRotationFromTouch(event.getX(), event.getY());
                        ControlView.Companion.vibrate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A touch release recentres the slider when autoReset is on.
                        if (autoReset)
                            resetRotation();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updateRotationFromTouch(event.getX(), event.getY());
                        break;
                }
                // Returning true keeps the later move and up events of the gesture coming to this
                // view.
                return true;
            }
        } else
            return super.dispatchTouchEvent(event);
    }

    /**
     * Stores the type, drops any sensor registered before, then registers the device's default
     * sensor of the matching kind at game rate; if the device has none, sensor stays null and no
     * events arrive.
     */
    private void registerSensor(int sensorType) {
        this.sensorType = sensorType;
        int type;
        // sensor type 1 selects the gyroscope, anything else the accelerometer
        switch (sensorType) {
            case 1:
                type = Sensor.TYPE_GYROSCOPE;
                // Restarts gyro integration: the next event zeroes the angles.
                lastTimestamp = 0;
                break;
            default:
                type = Sensor.TYPE_ACCELEROMETER;
                break;
        }
        Object service = getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager = (SensorManager) (service instanceof SensorManager ? service : null);
        // Unregistering first means switching type does not leave the old sensor feeding the
        // listener.
        if (sensor != null) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(listener, sensor);
            }
            sensor = null;
        }


        sensor = sensorManager != null ? sensorManager.getDefaultSensor(type) : null;
        if (sensor != null)
            if (sensorManager != null) {
                sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers a sensor kept from before detaching and restarts gyro integration from
        // zero.
        if (sensor != null && sensorManager != null) {
            lastTimestamp = 0;
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops events while off-screen; the sensor field is kept so reattaching can register it
        // again.
        if (sensor != null && sensorManager != null)
            sensorManager.unregisterListener(listener, sensor);
        super.onDetachedFromWindow();
    }

    /**
     * Maps a reading to 0..100 for the editor's range slider. Accelerometer: (value + 9.81) * 100
     * / 19.62, so 0 gives 50 and 9.81 gives 100; readings past ±9.81 fall outside 0..100.
     * Gyroscope: value is ignored and the integrated angle of the axis, X unless axis is 1 or 2,
     * gives (angle + 90) * 100 / 180, e.g. 45 degrees gives 75. With no sensor the result is 0;
     * the int cast truncates toward zero.
     */
    private int getSliderValueFromSensor(int axis, float value) {
        Log.e("ds", "getSliderValueFromSensor");
        int result = 0;
        if (sensor != null && sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            result = (int) ((value + 9.81f) * 100 / (9.81f * 2));

        } else if (sensor != null && sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            float rate = gyroX;
            switch (axis) {
                case 1:
                    rate = gyroY;
                    break;
                case 2:
                    rate = gyroZ;
                    break;
            }
            result = (int) ((rate - (-90)) * 100 / (90 - (-90)));
        }
        return result;
    }

    private void updateRotationFromTouch(float x, float y) {
        float offsetX = x - size / 2;
        float offsetY = size / 2 - y;
        // k is the slope of the bar's axis in y-up coordinates, where a clockwise on-screen
        // rotation by r degrees is the angle 360 - r; the projection below is (x + k*y) / (1 +
        // k*k) with numerator and denominator divided by k.
        double k = Math.tan(Math.toRadians(360 - sliderRotation));

        // project the touch offset onto the slider's axis
        double newOffsetX = (offsetY + offsetX / k) / ((1 / k) + k);
        double newOffsetY = k * newOffsetX;

        double newDistance = Math.sqrt(newOffsetX * newOffsetX + newOffsetY * newOffsetY);
        double maxDistance = size / 2;

        // Distance along the bar over half the side: at rotation 0 with size 200, a touch at (150,
        // 100) has offsets (50, 0) and a projection about 50 long, so the magnitude is 0.5;
        // touches past the bar's end give 1.
        float value = (float) (newDistance / maxDistance);
        value = value > 1 ? 1 : value;

        // Points projecting below the centre (negative y) count as positive for rotations up to
        // 180 degrees and as negative above 180; points above get the opposite sign.
        if (sliderRotation <= 180 && newOffsetY < 0 || sliderRotation > 180 && newOffsetY >= 0)
            value *= 1;
        else if (sliderRotation <= 180 && newOffsetY >= 0 || sliderRotation > 180 && newOffsetY < 0)
            value *= -1;

        ratio = value;
        setAxisValue(axisType, ratio);

        ControlView.getAxisState().send();
        updateMatrices();
        invalidate();
    }

    /**
     * A touch at the exact centre sends ratio 0 through the usual path; ratio is then set to 0
     * again and the thumb redrawn in the middle.
     */
    private void resetRotation() {
        updateRotationFromTouch(size / 2, size / 2);
        ratio = 0;
        updateMatrices();
        invalidate();
    }

    /**
     * Turns sensor input off: unregisters and clears sensor, restarts gyro integration, resets and
     * sends the shared axis state, then recentres. sensorType, sensorAxis and toggled are left as
     * they are, so registerSensor can bring back the same type.
     */
    private void resetSensor() {
        if (sensorManager == null) {
            Object service = getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager = (SensorManager) (service instanceof SensorManager ? service : null);
        }

        if (this.sensor != null) {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(listener, sensor);
            }
            this.sensor = null;
        }

        lastTimestamp = 0;
        ControlView.getAxisState().reset();
        ControlView.getAxisState().send();
        resetRotation();
    }

    private void setSensorEventListener(SensorEventListener listener) {
        sensorListener = listener;
    }

    /**
     * Flips sensing on or off and swaps the button image; called only from the toggle button's
     * click listener.
     */
    private void toggleMode() {
        toggled = !toggled;
        View button = toggleView;
        if (button != null) {
            Drawable background;
            if (toggled) {
                registerSensor(sensorType);
                background = checkedDrawable;
            } else {
                resetSensor();
                background = uncheckedDrawable;
            }

            button.setBackground(background);
        }

    }

    private float getSliderRotation() {
        return sliderRotation;
    }

    /**
     * Used by the editor's rotation seek bar; unlike the public setter it rebuilds the matrices.
     */
    private void setSliderRotation(float f) {
        sliderRotation = f;
        updateMatrices();
    }

    /**
     * Centre in parent fractions, e.g. (0.5, 0.5) for the middle.
     */
    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        updateMatrices();
    }

    @Override
    public void layoutByRatio(int parentWidth, int parentHeight) {

        Log.e("ds", "selfLayout, " + toggleView);
        // Recovers the centre from the current fractional box before the superclass lays out, e.g.
        // mx 0.38 and mWidth 0.24 give centerX 0.5.
        centerX = getMx() + getMWidth() / 2;
        centerY = getMy() + getMHeight() / 2;
        super.layoutByRatio(parentWidth, parentHeight);
    }

    @Override
    public void bindFragmentManager(FragmentManager fragmentManager) {
        super.bindFragmentManager(fragmentManager);
        // Opens the editor dialog as soon as a fragment manager is bound.
        SliderEditor.factory.create(this).show(fragmentManager, "slider_editor_fg");
    }

    /**
     * Recomputes size, the fractional box and both matrices from the parent size, centre, bar and
     * thumb fractions, rotation and ratio; past the parent query nothing changes until both
     * bitmaps are set. With the defaults (shorter side 1024, barWidth 0.3) size is 307.2, mWidth
     * 0.24, mHeight 0.3, mx 0.38 and my 0.35.
     */
    public void updateMatrices() {
        ViewParent parentView = getParent();
        // Only an MRatioLayout parent supplies the size; otherwise the last known values stay.
        MRatioLayout parent = parentView instanceof MRatioLayout ? (MRatioLayout) parentView : null;
        if (parent != null) {
            viewWidth = parent.getWidth();
            viewHeight = parent.getHeight();
        }

        if (this.barBitmap != null && this.thumbBitmap != null) {
            Bitmap bar = this.barBitmap;
            Bitmap thumb = this.thumbBitmap;
            size = viewWidth < viewHeight ? viewWidth : viewHeight;
            size *= barWidth;

            float barActualHeight = barHeight * size;
            setMWidth(size / viewWidth);
            setMHeight(size / viewHeight);
            setMx(centerX - getMWidth() / 2);
            setMy(centerY - getMHeight() / 2);
            if (this.barMatrix != null) {
                this.barMatrix.reset();
            }

            if (this.barMatrix != null) {
                // Matrix steps are post-applied in order: scale the bitmap to size by
                // barHeight*size, move it down to centre it vertically, then rotate about the
                // square's centre.
                this.barMatrix.postScale(size / bar.getWidth(), barActualHeight / bar.getHeight());
            }

            float barActualTopMargin = (size - barActualHeight) / 2;
            if (this.barMatrix != null) {
                this.barMatrix.postTranslate(0f, barActualTopMargin);
            }

            if (this.barMatrix != null) {
                this.barMatrix.postRotate(sliderRotation, size / 2, size / 2);
            }

            float thumbActualWidth = thumbWidth * size;
            float thumbActualHeight = size * thumbHeight;

            if (this.thumbMatrix != null) {
                this.thumbMatrix.reset();
            }

            if (this.thumbMatrix != null) {
                this.thumbMatrix.postScale(thumbActualWidth / thumb.getWidth(), thumbActualHeight / thumb.getHeight());
            }

            if (this.thumbMatrix != null) {
                // The horizontal offset maps ratio -1..1 onto the free track: with size 307.2 and
                // a thumb 49.152 wide the free length is 258.048, so ratio 0.5 places the thumb at
                // 129.024 + 64.512 = 193.536.
                this.thumbMatrix.postTranslate(((size - thumbActualWidth) / 2) + ratio * (size - thumbActualWidth) / 2, (size - thumbActualHeight) / 2);
            }

            if (this.thumbMatrix != null) {
                // Rotated about the same centre as the bar, so the thumb stays on the bar at any
                // angle.
                this.thumbMatrix.postRotate(sliderRotation, size / 2, size / 2);
            }
        }


    }

    public void setBarImage(int resId) {
        BitmapHelper bh = BitmapHelper.instance;
        Resources res = getResources();
        // Requests the bar's pixel size, barWidth and barHeight times the current viewWidth and
        // viewHeight (1280x1024 before a parent has been seen); the new bitmap is drawn after the
        // next updateMatrices.
        this.barBitmap = bh.decodeSampledResource(res, resId, (int) (barWidth * viewWidth), (int) (barHeight * viewHeight));
    }

    public void setThumbImage(int resId) {
        BitmapHelper bh = BitmapHelper.instance;
        Resources res = getResources();
        this.thumbBitmap =
                bh.decodeSampledResource(res, resId, (int) (thumbWidth * viewWidth), (int) (thumbHeight * viewHeight));
    }

    @Override
    public void saveConfig(File savePath, XmlSerializer xmlSerializer)
            throws IOException {
        // Writes one slider element: empty bar and thumb elements, the sensor type as text,
        // geometry and rotation as shape attributes, the output axis, the sensor axis with its min
        // and max ratios, and auto-reset as 1 or 0. The toggle state and current ratio are not
        // written.
        xmlSerializer.startTag("", "slider");
        xmlSerializer.startTag("", "bar");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "bar");
        xmlSerializer.startTag("", "thumb");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "thumb");
        xmlSerializer.startTag("", "sensorType");
        xmlSerializer.text(Integer.toString(sensorType));
        xmlSerializer.endTag("", "sensorType");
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
        xmlSerializer.startTag("", "sensorAxis");
        xmlSerializer.attribute("", "type", Integer.toString(sensorAxis));
        xmlSerializer.attribute("", "minRatio", Float.toString(minRatio));
        xmlSerializer.attribute("", "maxRatio", Float.toString(maxRatio));
        xmlSerializer.endTag("", "sensorAxis");
        xmlSerializer.startTag("", "isAutoReset");
        xmlSerializer.text(autoReset ? "1" : "0");
        xmlSerializer.endTag("", "isAutoReset");
        xmlSerializer.endTag("", "slider");
    }

    public SensorSlider(Context context) {
        super(context);
        // Defaults: centred, bar 0.3 of the shorter side and 0.06 of that thick, thumb 0.16
        // square, sensor off (-1) so no toggle button, Y sensor axis, window 0.191..0.809 and
        // auto-reset on.
        axisType = 4;
        centerX = 0.5F;
        centerY = 0.5F;
        barWidth = 0.3F;
        barHeight = 0.06F;
        thumbWidth = 0.16F;
        thumbHeight = 0.16F;
        viewWidth = 1280F;
        viewHeight = 1024F;
        barMatrix = new Matrix();
        thumbMatrix = new Matrix();
        sensorType = -1;
        sensorAxis = 1;
        minRatio = 0.191F;
        maxRatio = 0.809F;
        autoReset = true;
        // Lets onDraw run so the bar and thumb are painted.
        setWillNotDraw(false);
        updateToggleButton();
    }

    /**
     * Dialog that edits one SensorSlider; EditorFactory creates it and onViewCreated wires every
     * control to the slider.
     */
    public static final class SliderEditor extends ControlEditorDialog {
        public static final EditorFactory factory = new EditorFactory();
        /**
         * Cleared by clearCaches when the dialog's view is destroyed.
         */
        private HashMap cache;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View dialogView = inflater.inflate(R.layout.slider_property, container, false);

            // Fresh axis map and name list are filled by populateAxes using the context;
            // onViewCreated reads them to fill the input-axis spinner.
            this.bindAxisSliders(dialogView);

            Map axisMap = new HashMap();
            this.setAxisMap(axisMap);
            List axes = new ArrayList();
            this.setAxisNames(axes);

            Context it = this.getContext();
            if (it != null) {
                Companion.populateAxes(it, axisMap, axes);
            }

            return dialogView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            ControlView control = this.getControl();

            // Wiring happens only when the edited control is a SensorSlider and the dialog has an
            // activity.
            final SensorSlider sensorSlider = (SensorSlider) (control instanceof SensorSlider ? control : null);
            if (sensorSlider != null) {
                FragmentActivity activity = this.getActivity();
                if (activity != null) {
                    // Remove deletes the slider from its MRatioLayout parent and closes the
                    // dialog.
                    view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            ViewParent parentView = sensorSlider.getParent();
                            MRatioLayout parent = parentView instanceof MRatioLayout ? (MRatioLayout) parentView : null;
                            if (parent != null) {
                                parent.removeView(sensorSlider);
                            }
                            dismiss();
                        }
                    });
                    Spinner sensorAxisSpinner = (Spinner) view.findViewById(R.id.sensor_axis_spinner);
                    sensorAxisSpinner.setAdapter(new AxisAdapter(activity));
                    sensorAxisSpinner.setOnItemSelectedListener(new AxisSelectListener(sensorSlider));
                    Spinner sensorSpinner = (Spinner) view.findViewById(R.id.sensor_spinner);
                    sensorSpinner.setAdapter(new SensorTypeAdapter(activity));
                    sensorSpinner.setOnItemSelectedListener(new SensorTypeListener(sensorSlider, sensorAxisSpinner));

                    // Sensor type -1 (off) is the spinner's third row, while 0 and 1 keep their
                    // positions; SensorTypeListener maps positions back the other way.
                    switch (sensorSlider.getSensorType()) {
                        case -1:
                            sensorSpinner.setSelection(2);
                            break;
                        case 0:
                            sensorSpinner.setSelection(0);
                            break;
                        case 1:
                            sensorSpinner.setSelection(1);
                            break;
                    }

                    Spinner inputAxisSpinner = (Spinner) view.findViewById(R.id.input_axis_spinner);
                    // Looks up the chosen row's name in the axis map and stores its id as the
                    // slider's output axis; names missing from the map are ignored.
                    inputAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            List axes = getAxisNames();
                            if (axes != null) {
                                String selectedAxisName = (String) axes.get(position);
                                if (selectedAxisName != null) {
                                    Map axisMap = getAxisMap();
                                    Integer axisType = axisMap != null ? (Integer) axisMap.get(selectedAxisName) : null;
                                    if (axisType != null) {
                                        int axis = axisType.intValue();
                                        sensorSlider.setAxisType(axis);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    switch (sensorSlider.getSensorAxis()) {
                        case 0:
                            sensorAxisSpinner.setSelection(0);
                            break;
                        case 1:
                            sensorAxisSpinner.setSelection(1);
                            break;
                        case 2:
                            sensorAxisSpinner.setSelection(2);
                            break;
                    }

                    List axes = getAxisNames();
                    if (axes != null) {
                        inputAxisSpinner.setAdapter(new AxisSpinnerAdapter(activity, axes, null));
                        // Preselects the row whose name matches the slider's current axis id, when
                        // one exists.
                        String axisName = findAxisName(sensorSlider.getAxisType());
                        if (axisName != null) {
                            int axisPosition = indexOfAxis(axisName);
                            inputAxisSpinner.setSelection(axisPosition);
                        }
                        SeekBar seekBarRotation = (SeekBar) view.findViewById(R.id.sb_rotation);
                        seekBarRotation.setMax(100);
                        seekBarRotation.setOnSeekBarChangeListener(new RotationSeekListener(sensorSlider));

                        // Rotation is shown as 0..100 for 0..360 degrees, truncated: 90 degrees
                        // gives 25.
                        int sliderValue = (int) (SensorSlider.getSliderRotationOf(sensorSlider) / 360 * 100);
                        seekBarRotation.setProgress(sliderValue);

                        SeekBar seekBarSize = (SeekBar) view.findViewById(R.id.sb_size);
                        seekBarSize.setMax(100);
                        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBarSize, int progress, boolean fromUser) {
                                // Echoes the value into the size field and applies progress / 100
                                // as barWidth, e.g. 40 gives 0.4; the field's SizeTextWatcher
                                // feeds typed numbers back to this bar.
                                View rootView = getView();
                                if (rootView != null) {
                                    EditText sizeText = (EditText) rootView.findViewById(R.id.size_value);
                                    sizeText.setText(String.valueOf(progress));
                                }

                                sensorSlider.setBarWidth((float) progress / 100);

                                sensorSlider.updateMatrices();
                                sensorSlider.refreshLayout();

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBarSize) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBarSize) {
                            }
                        });
                        EditText sizeValueEditText = (EditText) view.findViewById(R.id.size_value);

                        // Size is shown as barWidth times 100, the same value that changes write.
                        float sensorSliderSizeValue = sensorSlider.getBarWidth() * 100;
                        seekBarSize.setProgress((int) sensorSliderSizeValue);
                        sizeValueEditText.setText(String.valueOf(sensorSliderSizeValue));
                        sizeValueEditText.addTextChangedListener(new SizeTextWatcher(seekBarSize));

                        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.auto_reset);
                        switchCompat.setChecked(sensorSlider.isAutoReset());
                        switchCompat.setOnClickListener(new AutoResetClickListener(sensorSlider, switchCompat));

                        // Range slider: thumb 0 is minRatio and thumb 2 maxRatio, both times 100;
                        // thumb 1 is tinted and follows the live reading through
                        // SensorRatioListener.
                        MultiSlider multiSlider = (MultiSlider) view.findViewById(R.id.axis_slider);
                        MultiSlider.Thumb thumb = multiSlider.getThumb(0);
                        thumb.setValue((int) (sensorSlider.getMinRatio() * 100));
                        thumb = multiSlider.getThumb(1);
                        Drawable d = thumb.getThumb();
                        if (d != null) {
                            d.setColorFilter(ContextCompat.getColor(activity, R.color.secondaryColor), PorterDuff.Mode.SRC_ATOP);
                        }

                        thumb = multiSlider.getThumb(2);
                        thumb.setValue((int) (sensorSlider.getMaxRatio() * 100));
                        multiSlider.setOnThumbValueChangeListener(new ThumbRatioListener(sensorSlider));

                        // Installed as the slider's forwarded listener, so it runs only while the
                        // slider is in edit mode.
                        SensorSlider.applySensorListener(sensorSlider, new SensorRatioListener(sensorSlider, multiSlider));

                        this.syncAxisSliders(view);
                    }
                }
            }

        }

        @Override
        public void clearCaches() {
            HashMap cache = this.cache;
            if (cache != null) {
                cache.clear();
            }

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            this.clearCaches();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // Closing the editor turns sensor input off and recentres the slider through
            // resetSensor.
            ControlView control = this.getControl();

            SensorSlider sensorSlider = (SensorSlider) (control instanceof SensorSlider ? control : null);
            if (sensorSlider != null) {
                SensorSlider.reinitSensor(sensorSlider);
            }

        }

        public SliderEditor() {
        }

        /**
         * Three rows, accelerometer, gyroscope and off, matching the positions SensorTypeListener
         * handles; a recycled row view is reused when given.
         */
        public final class SensorTypeAdapter extends BaseAdapter {

            private Context context;

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(this.context).inflate(R.layout.popup_listitem, null);
                }

                TextView textView = (TextView) view.findViewById(R.id.popup_item);
                String text;
                switch (position) {
                    case 0:
                        text = getString(R.string.gsensor);
                        break;
                    case 1:
                        text = getString(R.string.gyroscope);
                        break;
                    // Any position from 2 up reads as off.
                    default:
                        text = getString(R.string.off);
                        break;
                }

                textView.setText(text);

                return view;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            public SensorTypeAdapter(Context context) {
                super();
                this.context = context;
            }
        }

        /**
         * Three rows labelled X, Y and Z, matching sensorAxis 0, 1 and 2.
         */
        public final class AxisAdapter extends BaseAdapter {
            private Context context;

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(this.context).inflate(R.layout.popup_listitem, null);
                }

                TextView textView = (TextView) view.findViewById(R.id.popup_item);
                String text;
                switch (position) {
                    case 0:
                        text = getString(R.string.x_axis);
                        break;
                    case 1:
                        text = getString(R.string.y_axis);
                        break;
                    case 2:
                        text = getString(R.string.z_axis);
                        break;
                    default:
                        text = getString(R.string.x_axis);

                }
                textView.setText(text);

                return view;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            public AxisAdapter(Context context) {
                super();
                this.context = context;
            }
        }

        public static final class EditorFactory {
            private EditorFactory() {
            }

            /**
             * Builds an editor with empty arguments and the dialog theme, bound to the given
             * control; the caller shows it.
             */
            public final SliderEditor create(ControlView mControl) {
                Bundle arg = new Bundle();
                SliderEditor editor = new SliderEditor();
                editor.setArguments(arg);
                editor.setStyle(0, R.style.AppTheme_Dialog);
                editor.setControl(mControl);
                return editor;
            }
        }
    }

    // Static helpers used by the editor's listener classes.

    public static final float getSliderRotationOf(SensorSlider sensorSlider) {
        return sensorSlider.getSliderRotation();
    }

    public static final int sliderValueFromSensor(SensorSlider sensorSlider, int axis, float value) {
        return sensorSlider.getSliderValueFromSensor(axis, value);
    }

    public static final void reinitSensor(SensorSlider sensorSlider) {
        // Turns sensor input off; see resetSensor.
        sensorSlider.resetSensor();
    }

    public static final void applySliderRotation(SensorSlider sensorSlider, float rotation) {
        sensorSlider.setSliderRotation(rotation);
    }

    public static final void applySensorListener(SensorSlider sensorSlider, SensorEventListener listener) {
        sensorSlider.setSensorEventListener(listener);
    }

    public static final void applySensorType(SensorSlider sensorSlider, int sensorType) {
        // Registers the sensor for the given type; see registerSensor.
        sensorSlider.registerSensor(sensorType);
    }

}
