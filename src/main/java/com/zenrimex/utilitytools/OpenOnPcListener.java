/*
 * Sends the FTP address to the computer when the "open on PC" button is tapped, through
 * DataCable's companion.
 */
package com.zenrimex.utilitytools;

import android.view.View;

final class OpenOnPcListener implements View.OnClickListener {
    /**
     * A single shared instance is used, since the listener holds no state.
     */
    public static final OpenOnPcListener INSTANCE = new OpenOnPcListener();

    @Override
    public final void onClick(View it) {
        DataCable.companion.sendFtpAddressToPc();
    }

    OpenOnPcListener() {
    }
}
