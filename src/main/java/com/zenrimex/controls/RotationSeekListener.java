/*
 * Turns the editor's rotation seek bar into the slider's rotation angle and redraws the slider.
 */
package com.zenrimex.controls;

import android.widget.SeekBar;

public final class RotationSeekListener implements SeekBar.OnSeekBarChangeListener {

    final SensorSlider sensorSlider;

    RotationSeekListener(SensorSlider sensorSlider) {
        this.sensorSlider = sensorSlider;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags apply, so the editor's own setProgress does not rewrite the angle;
        // progress 0..100 maps to 0..360 degrees, e.g. 25 gives 90.
        if (fromUser) {
            SensorSlider.applySliderRotation(this.sensorSlider, (float) progress / 100.0F * 360.0F);
            this.sensorSlider.invalidate();
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
