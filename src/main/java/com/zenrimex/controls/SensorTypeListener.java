/*
 * Applies the sensor-type spinner's choice to the slider: the first two positions store type 0 or
 * 1, enable the axis spinner and register the matching sensor, while the third turns sensing off.
 * Afterwards the toggle button is added or removed to match and the layout refreshed.
 */
package com.zenrimex.controls;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public final class SensorTypeListener implements AdapterView.OnItemSelectedListener {
    final SensorSlider sensorSlider;
    final Spinner axisSpinner;

    SensorTypeListener(SensorSlider sensorSlider, Spinner axisSpinner) {
        this.sensorSlider = sensorSlider;
        this.axisSpinner = axisSpinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                this.sensorSlider.setSensorType(0);
                this.axisSpinner.setEnabled(true);
                SensorSlider.applySensorType(this.sensorSlider, 0);
                break;
            case 1:
                this.sensorSlider.setSensorType(1);
                this.axisSpinner.setEnabled(true);
                SensorSlider.applySensorType(this.sensorSlider, 1);
                break;
            case 2:
                // Type -1 means off: the axis spinner is disabled and reinitSensor unregisters the
                // sensor and recentres the slider.
                this.sensorSlider.setSensorType(-1);
                this.axisSpinner.setEnabled(false);
                SensorSlider.reinitSensor(this.sensorSlider);
                break;
        }

        // Must follow the type change, since updateToggleButton decides from sensorType whether
        // the button exists.
        this.sensorSlider.updateToggleButton();
        this.sensorSlider.refreshLayout();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
