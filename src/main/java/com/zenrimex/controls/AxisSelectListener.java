/*
 * Maps the sensor-axis spinner's selection onto the slider's sensorAxis, which picks the sensor
 * event component that drives the slider.
 */
package com.zenrimex.controls;

import android.view.View;
import android.widget.AdapterView;

public final class AxisSelectListener implements AdapterView.OnItemSelectedListener {
    final SensorSlider sensorSlider;

    AxisSelectListener(SensorSlider sensorSlider) {
        this.sensorSlider = sensorSlider;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int sensorAxis;
        // Positions 0, 1 and 2 pass through unchanged as the X, Y and Z rows; any other position
        // leaves the current axis as it is.
        switch (position) {
            case 0:
                sensorAxis = 0;
                this.sensorSlider.setSensorAxis(sensorAxis);
                break;
            case 1:
                sensorAxis = 1;
                this.sensorSlider.setSensorAxis(sensorAxis);
                break;
            case 2:
                sensorAxis = 2;
                this.sensorSlider.setSensorAxis(sensorAxis);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
