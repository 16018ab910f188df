/*
 * Shared button listener that does nothing; the dialog closes by itself when the button is
 * pressed.
 */
package com.zenrimex.layout;

import android.content.DialogInterface;

final class XboxHelpClickListener implements DialogInterface.OnClickListener {
   public static final XboxHelpClickListener INSTANCE = new XboxHelpClickListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
