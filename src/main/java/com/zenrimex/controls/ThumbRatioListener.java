/*
 * Writes the editor range slider's outer thumbs back to the slider as min and max ratios, dividing
 * the 0..100 thumb value by 100.
 */
package com.zenrimex.controls;

public final class ThumbRatioListener implements MultiSlider.OnThumbValueChangeListener {

    final SensorSlider sensorSlider;

    ThumbRatioListener(SensorSlider sensorSlider) {
        this.sensorSlider = sensorSlider;
    }

    @Override
    public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
    }

    @Override
    public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
    }

    @Override
    public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
        // Thumb 1 only mirrors the live sensor reading, so its changes are not stored; thumb 2 at
        // 81 sets maxRatio to 0.81.
        if (thumbIndex == 0) {
            this.sensorSlider.setMinRatio((float) value / (float) 100);
        } else if (thumbIndex == 2) {
            this.sensorSlider.setMaxRatio((float) value / (float) 100);
        }

    }
}
