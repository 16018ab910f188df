/*
 * A single shared, stateless dialog button listener whose click does nothing, so the button only
 * closes the dialog.
 */
package com.zenrimex.utilitytools;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
   public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

   NoOpDialogClickListener() {
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
