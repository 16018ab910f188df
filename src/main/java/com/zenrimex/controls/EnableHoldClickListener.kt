/*
 * Handles clicks on the hold checkbox. It enables or disables the duration field and its title to
 * match the box. When checked, it fills an empty field with 1000 and sets the hold delay from the
 * field, using 1000 if the text does not parse; when unchecked, it sets -1.
 */
package com.zenrimex.controls

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.zenrimex.core.R

class EnableHoldClickListener(
    private val dialogView: View,
    private val duration: EditText,
    private val enableHold: CheckBox,
    private val buttonControl: ButtonControl
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val durationTitle = dialogView.findViewById<TextView>(R.id.duration_title)!!

        duration.isEnabled = enableHold.isChecked
        durationTitle.isEnabled = enableHold.isChecked

        if (enableHold.isChecked) {
            if (duration.text.isNullOrEmpty()) {
                duration.setText("1000")
            }
            buttonControl.holdTriggerDuration = duration.text.toString().toLongOrNull() ?: 1000
        } else {
            buttonControl.holdTriggerDuration = -1
        }

    }
}
