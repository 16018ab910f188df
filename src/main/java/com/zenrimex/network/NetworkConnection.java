/*
 * Common contract for a byte-stream link; UdpConnection, BluetoothConnection and SocketConnection
 * are all stored through this type by the service. It also holds the listener callbacks used when
 * connecting to a server.
 */
package com.zenrimex.network;

import java.io.IOException;

public interface NetworkConnection {


    Boolean write(byte[] data) throws IOException;

    int readAvailable(byte[] data) throws IOException;

    void readFully(byte[] data, int size) throws IOException;

    int readPartial(byte[] data, int offset, int maxSize) throws IOException;

    int readInt() throws IOException;

    String readString() throws IOException;

    Boolean close();

    boolean isConnected();

    public static final NetworkConnection.NetworkConnectionCompanion Companion = NetworkConnectionCompanion.INSTANCE;


    interface ConnectionResultListener {

        /**
         * result is a byte code. The Bluetooth path sends 6 or 0 with a null server, and the UDP
         * path passes its connect or query result with the server it used.
         */
        void onResult(byte result, ServerInfo server);
    }

    interface ServerConfirmListener {

        void onConfirm(final byte result);
    }

    interface ServerInfoListener {

        void onServerInfo(ServerInfo info);
    }

    /**
     * Empty singleton reached through Companion.
     */
    final class NetworkConnectionCompanion {
        static final NetworkConnection.NetworkConnectionCompanion INSTANCE = new NetworkConnection.NetworkConnectionCompanion();

        private NetworkConnectionCompanion() {
        }
    }
}
