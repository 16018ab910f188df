/*
 * Makes sure the TCP socket link points at the same host as the UDP network's connected server. It
 * acts only when the connection type is 1 and the maintain service reports a connection. It logs
 * the current socket and server state and returns early when the socket is already connected to
 * that server's address. Otherwise it closes the old socket and stores a new SocketConnection to
 * the server on port 28451 in the service companion. Any IOException in the body is printed and
 * not rethrown.
 */
package com.zenrimex.core;

import android.util.Log;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.SocketConnection;
import com.zenrimex.network.UdpConnection;

import java.io.IOException;
import java.net.InetAddress;

final class ConnectHostTask implements Runnable {
    public static final ConnectHostTask INSTANCE;

    @Override
    public final void run() {
        try {
            // Connection types other than 1 get no TCP link, so the task ends with nothing done.
            if (ConnectionMaintainService.Companion.getConnectionType() != 1) {
                return;
            }

            if (ConnectionMaintainService.Companion.isConnected()) {
                SocketConnection socket = ConnectionMaintainService.Companion.getSocketConnection();
                InetAddress serverAddress = null;
                StringBuilder message = new StringBuilder();
                message.append("tryConnectToHostViaTCP, ")
                        .append(socket != null ? Boolean.valueOf(socket.isConnected()) : null).append(", ")
                        .append(socket != null ? socket.getRemoteAddress() : null).append(", ");
                // This is only for the log line; the address is read again below instead of
                // reusing serverAddress.
                UdpConnection udpNetwork = ConnectionMaintainService.Companion.getUdpNetwork();


                if (udpNetwork != null) {
                    ServerInfo server = udpNetwork.getConnectedServer();
                    if (server != null) {
                        serverAddress = server.getInetAddress();
                    }
                }

                Log.e("try", message.append(serverAddress).toString());
                if (socket != null && socket.isConnected()) {
                    InetAddress remoteAddress = socket.getRemoteAddress();
                    // A connected socket with no remote address skips the comparison and falls
                    // through to a reconnect.
                    if (remoteAddress != null) {
                        UdpConnection currentNetwork = ConnectionMaintainService.Companion.getUdpNetwork();
                        InetAddress currentAddress = null;
                        if (currentNetwork != null) {
                            ServerInfo currentServer = currentNetwork.getConnectedServer();
                            if (currentServer != null) {
                                currentAddress = currentServer.getInetAddress();
                            }
                        }
                        // already connected to the current server
                        if (remoteAddress.equals(currentAddress)) {
                            return;
                        }
                    }
                }
                Log.e("try", new StringBuilder().append("tryConnectToHostViaTCP11111, ")
                        .append(socket != null ? Boolean.valueOf(socket.isConnected()) : null).toString());
                // The old socket is closed before the server address is checked. If no address is
                // found below, no new socket is stored and the companion still holds this closed
                // one.
                SocketConnection oldSocket = ConnectionMaintainService.Companion.getSocketConnection();
                if(oldSocket != null)
                {
                    oldSocket.close();
                }
                UdpConnection network = ConnectionMaintainService.Companion.getUdpNetwork();
                if(network != null)
                {
                    ServerInfo connectedServer = network.getConnectedServer();
                    if(connectedServer != null)
                    {
                        InetAddress hostAddress = connectedServer.getInetAddress();
                        if(hostAddress != null)
                        {
                            // Uses port 28451, the same port ConnectionStatusActivity gives its
                            // UdpConnection.
                            ConnectionMaintainService.Companion.setSocketConnection(new SocketConnection(hostAddress, 28451));
                            Log.e("try", "connect to host via tcp success!");
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    static {
        // ConnectionStatusActivity.Companion.connectHostViaTcp submits this one shared instance to
        // a one-thread pool, so queued runs execute one after another.
        INSTANCE = new ConnectHostTask();
    }

}
