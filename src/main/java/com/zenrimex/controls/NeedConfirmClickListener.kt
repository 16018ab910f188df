/*
 * Copies the checkbox state into needConfirm on each click, for the next touch to read.
 */
package com.zenrimex.controls

import android.view.View
import android.widget.CheckBox

class NeedConfirmClickListener(val buttonControl: ButtonControl, val box: CheckBox) : View.OnClickListener {
    override fun onClick(v: View?) {
        buttonControl.needConfirm = box.isChecked
    }
}
