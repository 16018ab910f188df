/*
 * Shows a toggle button that, while on, listens to the accelerometer or gyroscope and turns the
 * readings into axis values. A click outside edit mode flips the state and registers or
 * unregisters the sensor listener, and switchSensor always drops the previous sensor before
 * registering a new one. For each event, gyroscope rates are first integrated into angles clamped
 * to ±90 degrees. Each mapped axis then gets its reading scaled into -1..1 over a window set by
 * its min and max ratios, and the axis state is sent once. During editing, events are also passed
 * to an optional editor listener, and saveConfig writes the settings as XML.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrimex.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class SensorControl extends ControlView {

    /**
     * These are the values for sensorType; switchSensor registers the accelerometer for any other
     * value but still stores that value.
     */
    public final static int SENSOR_TYPE_INVALID = -1;
    public final static int SENSOR_TYPE_ACCELEROMETER = 0;
    public final static int SENSOR_TYPE_GYROSCOPE = 1;

    /**
     * These are the backgrounds for the on and off states; a null drawable for the current state
     * clears the background wherever it is applied.
     */
    protected BitmapDrawable onDrawable;
    protected BitmapDrawable offDrawable;

    private SensorManager sensorManager;
    private TextView textView;
    private ImageView iconView;
    private Bitmap icon;
    /**
     * This listener receives raw sensor and accuracy events, but only while the control is in edit
     * mode.
     */
    SensorEventListener sensorEventListenerEditor;
    private String name;
    /**
     * This holds the registered sensor, or null when none is registered; the listener reads its
     * type to choose between integrating the readings and using them raw.
     */
    private Sensor sensor;
    /**
     * isInitialEnable is the saved starting state, while isOn is the live state that clicks
     * toggle.
     */
    private boolean isInitialEnable;
    private int sensorType;
    private boolean isOn;

    public boolean getInitialEnable() {
        return isInitialEnable;
    }

    /**
     * init must run before setName, because setName writes to the text view that init creates.
     */
    public SensorControl(Context context, String name, float left, float top, float width, float height) {
        super(context, left, top, width, height);

        sensorType = SENSOR_TYPE_ACCELEROMETER;
        isOn = false;
        isInitialEnable = false;
        this.init();
        this.setName(name);
    }

    public SensorControl(Context context) {
        super(context);
        sensorType = SENSOR_TYPE_ACCELEROMETER;
        isOn = false;
        isInitialEnable = false;
        this.init();
    }

    /**
     * Creates the name label and the icon view, which onLayout later stretches over the whole
     * control. Clicks made while editing are ignored, so they never touch the sensor.
     */
    private void init() {

        textView = new TextView(getContext());
        addView(textView);
        textView.setText(name);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView);
        // isInitialEnable is still false at construction, so the control starts off.
        isOn = isInitialEnable;
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditing()) {
                    switchStatus();
                }
            }
        });
    }

    /**
     * Reapplies the background and, outside edit mode, brings the sensor in line with isOn.
     * Calling it while already on re-registers the same sensor type, and for the gyroscope this
     * restarts the angles from 0.
     */
    public void updateBackground() {
        if (onDrawable != null && offDrawable != null) {
            Drawable draw = isOn ? onDrawable : offDrawable;
            setBackgroundDrawable(draw);
        }
        if (!isEditing()) {

            if (isOn)
                switchSensor(sensorType);
            else {
                disableSensor();
            }
        }
    }

    /**
     * Unregistering here stops events from reaching a control that has left the window;
     * disableSensor also resets and sends the axis state.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disableSensor();
    }

    /**
     * Changes the live state and the background but not the sensor, so updateBackground or a click
     * is needed to register or unregister it.
     */
    public void setInitialEnable(boolean value) {
        isInitialEnable = value;
        isOn = isInitialEnable;

        Drawable draw = isOn ? onDrawable : offDrawable;
        setBackgroundDrawable(draw);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
        textView.setText(name);
    }

    public int getSensorType() {
        return sensorType;
    }

    public void setSensorType(int value) {
        sensorType = value;
    }

    /**
     * The sensor is switched first and the background for the new state is set after it.
     */
    private void switchStatus() {
        isOn = !isOn;
        if (isOn) {
            switchSensor(sensorType);
            Drawable draw = onDrawable;
            setBackgroundDrawable(draw);
        } else {
            disableSensor();
            Drawable draw = offDrawable;
            setBackgroundDrawable(draw);
        }
    }

    public void setSensorEventListener(SensorEventListener listener) {
        sensorEventListenerEditor = listener;
    }

    /**
     * Stores the type, maps it to an Android sensor, unregisters any previous sensor and registers
     * the device's default sensor of that kind at game rate. If the device has no such sensor,
     * sensor stays null and no events arrive. Choosing the gyroscope zeroes timestamp so that the
     * next event restarts the angles.
     */
    public void switchSensor(int type) {
        sensorType = type;
        int sensorID = Sensor.TYPE_ACCELEROMETER;
        switch (sensorType) {
            case SENSOR_TYPE_ACCELEROMETER:
                sensorID = Sensor.TYPE_ACCELEROMETER;
                break;
            case SENSOR_TYPE_GYROSCOPE:
                sensorID = Sensor.TYPE_GYROSCOPE;
                timestamp = 0;
                break;
            default:
                break;
        }
        // The system service is fetched on first use and kept for later calls; disableSensor does
        // the same.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensor != null) {
            sensorManager.unregisterListener(sensorEventListener, sensor);
            sensor = null;
        }
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(sensorID);
            if (sensor != null) {
                sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * Also works when nothing is registered; it still zeroes timestamp, then resets and sends the
     * state from ControlView.getAxisState(), so switching off pushes the reset state out at once.
     */
    public void disableSensor() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensor != null) {
            sensorManager.unregisterListener(sensorEventListener, sensor);
            sensor = null;
        }
        timestamp = 0;

        ControlView.getAxisState().reset();
        ControlView.getAxisState().send();
    }

    /**
     * The background changes only once both images exist, so setOnImage and setOffImage can be
     * called in either order.
     */
    public void setOffImage(Bitmap bitmap) {
        offDrawable = new BitmapDrawable(getResources(), bitmap);
        if (onDrawable != null) {
            Drawable draw = isOn ? onDrawable : offDrawable;
            setBackgroundDrawable(draw);
        }
    }

    public void setOnImage(Bitmap bitmap) {
        onDrawable = new BitmapDrawable(getResources(), bitmap);
        if (offDrawable != null) {
            Drawable draw = isOn ? onDrawable : offDrawable;
            setBackgroundDrawable(draw);
        }
    }

    /**
     * -1 means the axis is not mapped; the other values are passed straight to setAxisValue.
     */
    protected int xAxisType = -1;
    /**
     * By default only the y axis is mapped; x and z start unmapped.
     */
    protected int yAxisType = 4;
    protected int zAxisType = -1;

    public int getXAxisType() {
        return xAxisType;
    }

    public void setXAxisType(int axisType) {
        xAxisType = axisType;
    }

    public int getYAxisType() {
        return yAxisType;
    }

    public void setYAxisType(int axisType) {
        yAxisType = axisType;
    }

    public int getZAxisType() {
        return zAxisType;
    }

    public void setZAxisType(int axisType) {
        zAxisType = axisType;
    }


    /**
     * Each min and max pair gives fractions of the sensor's range that bound the window mapped to
     * -1..1. For the gyroscope the defaults give 0.191 * 180 - 90 = -55.62 and 0.809 * 180 - 90 =
     * 55.62 degrees. For an accelerometer with maximum range R they give -0.309 R to 0.309 R.
     */
    private float xMinRatio = 0.191f;
    private float xMaxRatio = 0.809f;
    private float yMinRatio = 0.191f;
    private float yMaxRatio = 0.809f;
    private float zMinRatio = 0.191f;
    private float zMaxRatio = 0.809f;

    /**
     * The ratio setters do no checks; getRatio widens any window narrower than the minimum gap
     * when it reads them.
     */
    public void setXMinRatio(float ratio) {
        xMinRatio = ratio;
    }

    public void setXMaxRatio(float ratio) {
        xMaxRatio = ratio;
    }

    public void setYMinRatio(float ratio) {
        yMinRatio = ratio;
    }

    public void setYMaxRatio(float ratio) {
        yMaxRatio = ratio;
    }

    public void setZMinRatio(float ratio) {
        zMinRatio = ratio;
    }

    public void setZMaxRatio(float ratio) {
        zMaxRatio = ratio;
    }

    /**
     * The icon is shown in place of the name.
     */
    public void setIcon(Bitmap bitmap) {
        // Passing null clears the icon and shows the name again; the bitmap kept here is the one
        // saveConfig writes.
        icon = bitmap;
        iconView.setImageBitmap(bitmap);
        textView.setVisibility(bitmap != null ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns a 0..100 position. For the accelerometer, a reading within ±half the maximum range
     * is shifted by that half and divided by the range, so 0 gives 50. For the gyroscope,
     * sensorValue is ignored and the integrated angle chosen by axisType 0, 1 or 2 (x for anything
     * else) is mapped over -90..90, so -90 gives 0, 0 gives 50 and 90 gives 100. It returns 0 when
     * no sensor is registered.
     */
    public int getSliderValueFromSensor(int axisType, float sensorValue) {
        if (sensor != null) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                return (int) (100.0f * (sensorValue + sensor.getMaximumRange() / 2.0f) / sensor.getMaximumRange());
            else if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                float value = xAngle;
                switch (axisType) {
                    case 0:
                        value = xAngle;
                        break;
                    case 1:
                        value = yAngle;
                        break;
                    case 2:
                        value = zAngle;
                        break;
                    default:
                        break;
                }
                return (int) (100.0f * (value - minAngle) / (maxAngle - minAngle));
            }
        }
        return 0;
    }

    /**
     * NS2S turns event nanoseconds into seconds and RADIAN2ANGLE turns radians into degrees, so a
     * gyroscope rate in rad/s times the elapsed time becomes degrees.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    private static final float RADIAN2ANGLE = 180.0f / (float) Math.PI;
    public static final float minAngle = -90.0f;
    public static final float maxAngle = 90.0f;
    /**
     * These are the smallest window widths getRatio allows, in accelerometer units and in degrees;
     * they keep max above min, so the final division never gets a zero width.
     */
    static final float ACC_MIN_GAP = 1.176f;
    static final float GYRO_MIN_GAP = 10.0f;

    /**
     * timestamp holds the previous gyroscope event time, with 0 meaning the next event restarts
     * integration. The angles are running integrals, each kept within minAngle..maxAngle.
     */
    private long timestamp = 0;
    float xAngle = 0.0f;
    float yAngle = 0.0f;
    float zAngle = 0.0f;
    SensorEventListener sensorEventListener
            = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (sensor != null && sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // A zero timestamp marks the first event after the sensor was switched on, so dt
                // is 0 here and the x, y and z angles start again from 0.
                if (timestamp == 0) {
                    timestamp = event.timestamp;
                    xAngle = 0.0f;
                    yAngle = 0.0f;
                    zAngle = 0.0f;
                }
                // Example: a rate of 0.5 rad/s over 20 ms adds 0.5 * 0.02 * 57.3 ≈ 0.57 degrees.
                // Clamping stops an angle from running past ±90 while the device keeps turning.
                float dt = (event.timestamp - timestamp) * NS2S;
                xAngle += event.values[0] * dt * RADIAN2ANGLE;
                if (xAngle < minAngle)
                    xAngle = minAngle;
                else if (xAngle > maxAngle)
                    xAngle = maxAngle;

                yAngle += event.values[1] * dt * RADIAN2ANGLE;
                if (yAngle < minAngle) {
                    yAngle = minAngle;
                } else if (yAngle > maxAngle) {
                    yAngle = maxAngle;
                }

                zAngle += event.values[2] * dt * RADIAN2ANGLE;
                if (zAngle < minAngle) {
                    zAngle = minAngle;
                } else if (zAngle > maxAngle) {
                    zAngle = maxAngle;
                }
                // The time is stored after integrating, so the next dt covers only the gap since
                // this event.
                timestamp = event.timestamp;
            }
            // Accelerometer events skip the integration above, and getRatio reads their raw values
            // instead.
            boolean updateAxis = false;
            if (xAxisType != -1) {
                updateAxis = true;
                setAxisValue(xAxisType, getRatio(0, event));
            }
            if (yAxisType != -1) {
                updateAxis = true;
                setAxisValue(yAxisType, getRatio(1, event));
            }
            if (zAxisType != -1) {
                updateAxis = true;
                setAxisValue(zAxisType, getRatio(2, event));
            }

            // All the axes are set first and then sent together in one send call.
            if (updateAxis)
                ControlView.getAxisState().send();

            if (isEditing()) {
                if (sensorEventListenerEditor != null) {
                    sensorEventListenerEditor.onSensorChanged(event);
                }
            }
        }

        // Maps one axis to -1..1. The accelerometer uses the raw reading, with a window built from
        // the ratios around a zero center, while the gyroscope uses the integrated angle with a
        // window placed on -90..90. After a window that is too narrow is widened and the value is
        // clamped, the value is measured from the window's middle in units of its half width. With
        // the default gyroscope ratios, yAngle 27.81 gives (27.81 - 0) / 55.62 = 0.5, and anything
        // past 55.62 gives 1.
        public float getRatio(int axisID, SensorEvent event) {
            float axisT = 0.0f;
            float minRatio = 0.0f;
            float maxRatio = 0.0f;

            if (sensor != null && sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                axisT = event.values[axisID];
                switch (axisID) {
                    case 0:
                        minRatio = sensor.getMaximumRange() * xMinRatio - sensor.getMaximumRange() / 2.0f;
                        maxRatio = sensor.getMaximumRange() * xMaxRatio - sensor.getMaximumRange() / 2.0f;
                        break;
                    case 1:
                        minRatio = sensor.getMaximumRange() * yMinRatio - sensor.getMaximumRange() / 2.0f;
                        maxRatio = sensor.getMaximumRange() * yMaxRatio - sensor.getMaximumRange() / 2.0f;
                        break;
                    case 2:
                        minRatio = sensor.getMaximumRange() * zMinRatio - sensor.getMaximumRange() / 2.0f;
                        maxRatio = sensor.getMaximumRange() * zMaxRatio - sensor.getMaximumRange() / 2.0f;
                        break;
                    default:
                        break;
                }
                // minRatio is kept at least one gap below half the range, and maxRatio at least
                // one gap above minRatio, so the window is never narrower than ACC_MIN_GAP.
                if (minRatio + ACC_MIN_GAP > sensor.getMaximumRange() / 2.0f)
                    minRatio = sensor.getMaximumRange() / 2.0f - ACC_MIN_GAP;
                if (maxRatio < minRatio + ACC_MIN_GAP)
                    maxRatio = minRatio + ACC_MIN_GAP;
            } else if (sensor != null && sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                switch (axisID) {
                    case 0:
                        axisT = xAngle;
                        minRatio = xMinRatio * (maxAngle - minAngle) + minAngle;
                        maxRatio = xMaxRatio * (maxAngle - minAngle) + minAngle;
                        break;
                    case 1:
                        axisT = yAngle;
                        minRatio = yMinRatio * (maxAngle - minAngle) + minAngle;
                        maxRatio = yMaxRatio * (maxAngle - minAngle) + minAngle;
                        break;
                    case 2:
                        axisT = zAngle;
                        minRatio = zMinRatio * (maxAngle - minAngle) + minAngle;
                        maxRatio = zMaxRatio * (maxAngle - minAngle) + minAngle;
                    default:
                        break;
                }
                if (minRatio + GYRO_MIN_GAP > maxAngle)
                    minRatio = maxAngle - GYRO_MIN_GAP;
                if (maxRatio < minRatio + GYRO_MIN_GAP)
                    maxRatio = minRatio + GYRO_MIN_GAP;
            }
            //limit the rotation within min ~ max
            if (axisT < minRatio)
                axisT = minRatio;
            else if (axisT > maxRatio)
                axisT = maxRatio;

            float ret = (axisT - (minRatio + maxRatio) / 2.0f) / ((maxRatio - minRatio) / 2.0f);
            return ret;
        }

        // Accuracy changes are passed to the editor listener only during editing; otherwise they
        // are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (isEditing()) {
                if (sensorEventListenerEditor != null) {
                    sensorEventListenerEditor.onAccuracyChanged(sensor, accuracy);
                }
            }
        }
    };

    /**
     * Both children fill the control, and the visibility set in setIcon decides whether the name
     * or the icon shows.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        textView.layout(0, 0, r - l, b - t);
        iconView.layout(0, 0, r - l, b - t);
    }

    /**
     * Writes the starting state rather than the live isOn, the sensor type, empty onImage and
     * offImage elements, and the icon's saved name when there is an icon. It then writes the
     * fractional shape and each axis's type with its ratios, with an unmapped axis written as type
     * -1.
     */
    @Override
    public void saveConfig(File savePath, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "sensor");

        xmlSerializer.startTag("", "name");
        xmlSerializer.text(name);
        xmlSerializer.endTag("", "name");

        xmlSerializer.startTag("", "isInitialEnable");
        if (isInitialEnable)
            xmlSerializer.text("1");
        else
            xmlSerializer.text("0");
        xmlSerializer.endTag("", "isInitialEnable");

        xmlSerializer.startTag("", "sensorType");
        xmlSerializer.text(Integer.toString(sensorType));
        xmlSerializer.endTag("", "sensorType");

        xmlSerializer.startTag("", "onImage");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "onImage");

        xmlSerializer.startTag("", "offImage");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "offImage");

        // The icon is written under a new unique name on every save; only the name is recorded.
        if (icon != null) {
            xmlSerializer.startTag("", "visualIcon");
            xmlSerializer.text(LayoutRepository.instance.saveDrawable(savePath, FileUtils.generateUniqueName(), icon));
            xmlSerializer.endTag("", "visualIcon");
        }

        xmlSerializer.startTag("", "shape");
        xmlSerializer.attribute("", "left", Float.toString(getMx()));
        xmlSerializer.attribute("", "top", Float.toString(getMy()));
        xmlSerializer.attribute("", "width", Float.toString(getMWidth()));
        xmlSerializer.attribute("", "height", Float.toString(getMHeight()));
        xmlSerializer.endTag("", "shape");

        xmlSerializer.startTag("", "xAxis");
        xmlSerializer.attribute("", "type", Integer.toString(xAxisType));
        xmlSerializer.attribute("", "minRatio", Float.toString(xMinRatio));
        xmlSerializer.attribute("", "maxRatio", Float.toString(xMaxRatio));
        xmlSerializer.endTag("", "xAxis");

        xmlSerializer.startTag("", "yAxis");
        xmlSerializer.attribute("", "type", Integer.toString(yAxisType));
        xmlSerializer.attribute("", "minRatio", Float.toString(yMinRatio));
        xmlSerializer.attribute("", "maxRatio", Float.toString(yMaxRatio));
        xmlSerializer.endTag("", "yAxis");

        xmlSerializer.startTag("", "zAxis");
        xmlSerializer.attribute("", "type", Integer.toString(zAxisType));
        xmlSerializer.attribute("", "minRatio", Float.toString(zMinRatio));
        xmlSerializer.attribute("", "maxRatio", Float.toString(zMaxRatio));
        xmlSerializer.endTag("", "zAxis");

        xmlSerializer.endTag("", "sensor");
    }


}
