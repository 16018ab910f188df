/*
 * Writes one report snapshot, as queued by KeyboardReport, to the host. When the connection type
 * is 1 and the socket connection is connected, it writes with a size prefix and stops there if
 * that call returns true. Otherwise it writes the same bytes to the current network connection.
 */
package com.zenrimex.input;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.network.SocketConnection;

import java.io.IOException;

final class ReportSendTask implements Runnable {
    final byte[] snapshot;

    ReportSendTask(byte[] bArr) {
        this.snapshot = bArr;
    }

    @Override
    public final void run() {
        boolean z = false;
        // Try the socket connection first, fall back to the network connection
        if (ConnectionMaintainService.Companion.getConnectionType() == (byte) 1) {
            SocketConnection socketConnection = ConnectionMaintainService.Companion.getSocketConnection();
            if (socketConnection != null) {
                if (socketConnection.isConnected()) {
                    try {
                        Boolean writeWithPrefixSize = socketConnection.writeWithPrefixSize(this.snapshot);
                        if (writeWithPrefixSize != null) {
                            // A null result leaves z false, so the fallback write still runs.
                            z = writeWithPrefixSize;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        SocketConnection socketConnection2 = ConnectionMaintainService.Companion.getSocketConnection();
                        if (socketConnection2 != null) {
                            // A failed socket write closes and discards the socket and asks for a
                            // new TCP connection. It still falls through to the fallback write for
                            // this snapshot.
                            socketConnection2.close();
                        }
                        ConnectionMaintainService.Companion.setSocketConnection(null);
                        ConnectionStatusActivity.Companion.connectHostViaTcp();
                    }
                }
            }
        }
        if (!z) {
            try {
                NetworkConnection networkConnection = ConnectionMaintainService.Companion.getCurrentConnection();
                if (networkConnection != null) {
                    networkConnection.write(this.snapshot);
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }
}
