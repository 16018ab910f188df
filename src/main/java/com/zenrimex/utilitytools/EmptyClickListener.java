/*
 * A shared dialog button listener that does nothing, used where pressing the button should only
 * dismiss the dialog.
 */
package com.zenrimex.utilitytools;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
    public static final EmptyClickListener INSTANCE = new EmptyClickListener();

    EmptyClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
    }
}
