/*
 * Copies every edit of the name field into the button's text, whose setter rebuilds the label
 * layout and redraws the control.
 */
package com.zenrimex.controls

import android.text.Editable
import android.text.TextWatcher

class NameTextWatcher(val buttonControl: ButtonControl) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        buttonControl.text = s.toString()
    }
}
