/*
 * Copies the editor switch's checked state into the slider's auto-reset flag on each click, so a
 * released slider recentres only while that switch is on.
 */
package com.zenrimex.controls;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

final class AutoResetClickListener implements View.OnClickListener {
    final SensorSlider sensorSlider;
    final SwitchCompat switchCompat;

    AutoResetClickListener(SensorSlider sensorSlider, SwitchCompat switchCompat) {
        this.sensorSlider = sensorSlider;
        this.switchCompat = switchCompat;
    }

    @Override
    public final void onClick(View it) {
        this.sensorSlider.setAutoReset(this.switchCompat.isChecked());
    }
}
