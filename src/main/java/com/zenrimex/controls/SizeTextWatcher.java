/*
 * Pushes whole numbers typed into the size field onto the size seek bar, whose listener in turn
 * resizes the slider.
 */
package com.zenrimex.controls;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.SeekBar;

import kotlin.text.StringsKt;

public final class SizeTextWatcher implements TextWatcher {

    final SeekBar seekBar;

    SizeTextWatcher(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // Text that is not an integer, such as "30.5" or an empty field, is ignored.
            Integer it = StringsKt.toIntOrNull(s.toString());
            if (it == null) {
                return;
            }

            Integer size = it;
            // Values outside 0..100 are dropped rather than clamped, so typing 150 leaves the bar
            // unchanged.
            if (0 <= size && 100 >= size) {
                seekBar.setProgress((int) size);
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
