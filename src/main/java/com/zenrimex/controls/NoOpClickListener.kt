/*
 * Empty click handler for the confirm dialog's negative button; the AlertDialog closes itself.
 */
package com.zenrimex.controls

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dr: DialogInterface?, which: Int) {
    }
}
