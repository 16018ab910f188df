/*
 * Provides a server-confirm listener that ignores every confirmation it receives.
 */
package com.zenrimex.core;

import com.zenrimex.network.NetworkConnection;

public final class EmptyListener implements NetworkConnection.ServerConfirmListener {
    EmptyListener() {
    }

    @Override
    public void onConfirm(byte type) {
    }
}
