/*
 * On every edit, parses the whole field as a Long and stores it as the hold delay; an empty or
 * non-numeric field stores -1, which turns hold off.
 */
package com.zenrimex.controls

import android.text.Editable
import android.text.TextWatcher

class HoldDurationTextWatcher(private val buttonControl: ButtonControl) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {}

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        buttonControl.holdTriggerDuration = sequence.toString().toLongOrNull() ?: -1
    }
}
