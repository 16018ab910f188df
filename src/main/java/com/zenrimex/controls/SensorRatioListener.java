/*
 * Mirrors live sensor readings onto the editor's range slider. Each event moves the middle thumb
 * (index 1) to the 0..100 position that SensorSlider computes for the chosen axis, so the min and
 * max thumbs can be set against the current reading.
 */
package com.zenrimex.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public final class SensorRatioListener implements SensorEventListener {
    final SensorSlider sensorSlider;
    final MultiSlider multiSlider;

    SensorRatioListener(SensorSlider sensorSlider, MultiSlider multiSlider) {
        this.sensorSlider = sensorSlider;
        this.multiSlider = multiSlider;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.e("ds", "onSensorChanged");
        // At most one branch runs, the one matching sensorAxis; for any other axis value the thumb
        // stays where it is.
        if (this.sensorSlider.getSensorAxis() == 0) {
            this.multiSlider.getThumb(1).setValue(SensorSlider.sliderValueFromSensor(this.sensorSlider, 0, event.values[0]));
        }

        if (this.sensorSlider.getSensorAxis() == 1) {
            this.multiSlider.getThumb(1).setValue(SensorSlider.sliderValueFromSensor(this.sensorSlider, 1, event.values[1]));
        }

        if (this.sensorSlider.getSensorAxis() == 2) {
            this.multiSlider.getThumb(1).setValue(SensorSlider.sliderValueFromSensor(this.sensorSlider, 2, event.values[2]));
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
