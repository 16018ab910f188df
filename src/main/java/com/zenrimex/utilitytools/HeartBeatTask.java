/*
 * Keeps a liveness check running in the background over a second UDP connection aimed at the same
 * server as the shared connection from ConnectionMaintainService. doInBackground sends a single
 * 0xFF byte whenever more than a second has passed since the last echoed beat, and it treats ten
 * seconds without an echo as a lost link. It polls the listener's isStopped flag on each pass to
 * know when to quit. The Boolean result means the connection was lost; in that case onPostExecute
 * shows a toast and calls onConnectionLost on the main thread, and after either result it closes
 * the heartbeat socket.
 */
package com.zenrimex.utilitytools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.UdpConnection;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class HeartBeatTask extends AsyncTask<Void, Long, Boolean> {
    private UdpConnection connection;
    /**
     * Supplies the context, the stop flag polled by the loop and the lost-link callback; with a
     * null listener doInBackground returns true, but onPostExecute returns before showing the
     * toast.
     */
    private final HeartBeatTask.HeartBeatListener listener;
    public static final HeartBeatTask.Companion Companion = new HeartBeatTask.Companion();

    public HeartBeatTask(HeartBeatTask.HeartBeatListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (this.listener != null) {
            Context context = this.listener.getContext();
            if (context != null) {
                // Without the shared connection there is no server to copy, so the method falls
                // through and reports the link as lost.
                UdpConnection udpConnection = ConnectionMaintainService.Companion.getUdpNetwork();
                if (udpConnection != null) {
                    try {
                        connection = new UdpConnection(context, 28457);
                        UdpConnection heartBeatConnection = connection;
                        if (heartBeatConnection != null) {
                            heartBeatConnection.setConnectedServer(udpConnection.getConnectedServer());
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                        // A socket that cannot be opened counts as a lost connection.
                        return true;
                    }

                    // The beat is the single byte 0xFF; a reply is recognised below by the same
                    // byte, which reads as -1 as a signed Java byte.
                    byte[] heartBeatMsg = new byte[]{(byte) 255};
                    byte[] bios = new byte[1];
                    // startBeat marks the last received beat and starts at launch, so the first
                    // send waits a second and the ten-second limit also counts from launch.
                    long startBeat = System.currentTimeMillis();
                    boolean connectionLost = false;

                    while (!this.listener.isStopped()) {
                        try {
                            // Once more than 1000 ms have passed since the last echo, a beat goes
                            // out on every pass until one comes back; with the last echo at t=0,
                            // sends begin on the first pass after t=1000.
                            if (System.currentTimeMillis() - startBeat > 1000L) {
                                UdpConnection sender = connection;
                                if (sender != null) {
                                    sender.write(heartBeatMsg);
                                }
                            }

                            UdpConnection receiver = connection;
                            if (receiver != null) {
                                receiver.receiveResponse(bios);
                            }

                            if (bios[0] == -1) {
                                // An echo resets both the send delay and the loss deadline.
                                startBeat = System.currentTimeMillis();
                                Log.e("heart", "doInBackground: received heart beat");
                            }
                        } catch (IOException e) {
                            // No heart beat for more than 10 seconds: the connection is lost
                            if (e instanceof SocketTimeoutException && System.currentTimeMillis() - startBeat > 10000L) {
                                connectionLost = true;
                                break;
                            }
                            e.printStackTrace();
                        }
                    }

                    Log.e("heart", "HeartBeatAsyncTask doInBackground: exit ");
                    // Stopping through isStopped leaves this false, so a normal shutdown only
                    // closes the socket.
                    return connectionLost;
                }
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean != null) {
            if (aBoolean) {
                if (this.listener == null) {
                    return;
                }

                Context context = this.listener.getContext();
                if (context == null) {
                    return;
                }

                // onPostExecute runs on the main thread, so the toast and onConnectionLost need no
                // handoff.
                Toast.makeText(context, R.string.lostconnection, Toast.LENGTH_SHORT).show();
                this.listener.onConnectionLost();
            }

            UdpConnection heartBeatConnection = this.connection;
            if (heartBeatConnection != null) {
                heartBeatConnection.close();
            }
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * isStopped is read on the background thread on every loop pass, while onConnectionLost is
     * called from onPostExecute.
     */
    public interface HeartBeatListener {
        Context getContext();

        void onConnectionLost();

        boolean isStopped();
    }
}
