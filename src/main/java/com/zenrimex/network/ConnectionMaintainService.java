/*
 * Keeps the app's UDP, Bluetooth and TCP socket connections in static fields, so every service
 * instance and the nested Companion singleton see the same objects for the life of the process.
 * Companion is the public way into that state: it builds the UDP connection lazily, swaps
 * connections while closing the old ones, and saves the UDP server to preferences.
 * connectToLastServer hands the saved server to ConnectToServerTask, which connects on a worker
 * thread and reports through listeners. onStartCommand and restoreLastConnection choose the
 * current connection, and onDestroy closes both networks.
 */
package com.zenrimex.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

/**
 * description: hold network connections and maintain the connections, run as a foreground service
 */

public final class ConnectionMaintainService extends Service {

    public ConnectionMaintainService() {}; // required by Android system

    /**
     * One binder per service instance; onBind returns it for every intent, so bound clients in the
     * same process reach this object directly through getService.
     */
    private final ConnectionMaintainService.LocalBinder binder = new ConnectionMaintainService.LocalBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }


    /**
     * Instance-level handle set by connectToLastServer and cleared by stopConnectedUdp; it is
     * separate from the static udpNetwork that Companion manages.
     */
    private UdpConnection connectedUdp;
    /**
     * Does nothing when no connection was started here. It calls cancelSend rather than close,
     * then drops the reference so a second call is a no-op.
     */
    public final void stopConnectedUdp(){
        if (this.connectedUdp != null) {
            this.connectedUdp.cancelSend();
            this.connectedUdp = null;
        }
    }
    /**
     * If no server was saved in preferences, nothing is started and neither listener is ever
     * called. The arguments are packed in the order ConnectToServerTask reads them: context,
     * network, server, null target name, result listener, confirm listener.
     */
    public final void connectToLastServer(@NotNull UdpConnection networkUDP,
                                    @NotNull NetworkConnection.ConnectionResultListener connectionResultListener,
                                    @NotNull NetworkConnection.ServerConfirmListener requireServerConfirmListener){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ServerInfo lastServer = ServerInfo.Companion.loadFromPreferences(preferences);
        Log.e("ds","connectToLastServer: "+lastServer);
        if(lastServer != null){
            this.connectedUdp = networkUDP;
            // Running on its own executor keeps this task from queuing behind other AsyncTasks on
            // the default serial executor.
            new ConnectToServerTask().executeOnExecutor(
                    Executors.newCachedThreadPool(),
                    this,
                    this.connectedUdp, lastServer, null,
                    connectionResultListener,
                    requireServerConfirmListener);
        }

    }

    // params: context, network, server or bluetooth device, target name, result listener, confirm listener
    public static final class ConnectToServerTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The params array must hold at least six elements, or indexing throws. params[2] picks
         * the transport: a ServerInfo takes the UDP path and a BluetoothDevice takes the Bluetooth
         * path. Anything else, or a wrong type in params[0] or params[1], returns false without
         * calling the result listener.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Log.e("ds","ConnectToServerAsyncTask doInBackground");
            Context context;
            NetworkConnection network;
            ServerInfo server = null;
            BluetoothDevice bluetoothDevice = null;
            boolean success = false;
            // more info for handshake
            String target_name = null;
            NetworkConnection.ConnectionResultListener resultListener = null;
            NetworkConnection.ServerConfirmListener serverConfirmListener = null;
            if (params[0] instanceof Context) {
                context = (Context) params[0];
            } else return false;
            if (params[1] instanceof NetworkConnection){
                network = (NetworkConnection) params[1];
            }else{
                return false;
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Stealth mode changes both paths: UDP calls queryServer instead of connect, and
            // Bluetooth calls plain connect instead of handshake, so no device names are sent.
            boolean shouldDoStealth = preferences.getBoolean("stealth_mode", false);
            // The device's own name defaults to Build.MODEL when the user never set one.
            String my_name = preferences.getString("mydevice_name", Build.MODEL);
            if (params[3] instanceof String) target_name = ((String) params[3]);
            if (params[4] instanceof NetworkConnection.ConnectionResultListener)
                resultListener = (NetworkConnection.ConnectionResultListener) params[4];
            if (params[5] instanceof NetworkConnection.ServerConfirmListener)
                serverConfirmListener = (NetworkConnection.ServerConfirmListener) params[5];
            if (params[2] instanceof ServerInfo) {
                server = (ServerInfo) params[2];
                UdpConnection networkUDP;
                if (network instanceof UdpConnection) {
                    networkUDP = (UdpConnection) network;
                } else return false;
                if (networkUDP == null) return false;
                byte result;
                if (server == null) return false;
                if(shouldDoStealth){
                    result = networkUDP.queryServer(server, serverConfirmListener);
                }else {
                    Log.e("ds","connectToServer");
                    result = networkUDP.connect(context, server, my_name != null ? my_name : "", target_name, serverConfirmListener);
                }
                // The listener runs on the AsyncTask worker thread, not the main thread, so a
                // listener that touches UI must post back itself.
                if (resultListener != null)
                    resultListener.onResult(result, server);
            } else if (params[2] instanceof BluetoothDevice) {
                // use bluetooth
                bluetoothDevice = (BluetoothDevice) params[2];
                if (bluetoothDevice == null) return false;
                BluetoothConnection networkBTH;
                if (network instanceof BluetoothConnection) {
                    networkBTH = (BluetoothConnection) network;
                } else return false;
                if (networkBTH == null) return false;
                boolean result;
                if(shouldDoStealth){
                    result = networkBTH.connect(bluetoothDevice);
                }else{
                    result = networkBTH.handshake(context, bluetoothDevice, my_name != null ? my_name : "", target_name);
                }
                Log.e("ds","networkBTH.connectToServer: return");
                // The Bluetooth boolean is mapped to a byte code: true gives 6 and false gives 0.
                // The server argument is null because there is no ServerInfo on this path.
                if (resultListener != null)
                    resultListener.onResult(result ? (byte) 6 : (byte) 0, null);
                success = result;
            }
            return success;
        }

    }


    // static objects

    public final static class ConnectionMaintainCompanion {
        /**
         * Private so the static Companion field is the only instance.
         */
        private ConnectionMaintainCompanion() {
        }

        /**
         * Returns the existing UDP connection if there is one. Otherwise it needs a context from
         * setContextReference, creates a UdpConnection on port 28451 and seeds it with the server
         * saved in preferences. It returns null when no context reference was set or the context
         * has been collected. A SocketException from the constructor propagates and leaves
         * udpNetwork unset.
         */
        public final UdpConnection obtainUdpNetwork() throws java.net.SocketException {
            final UdpConnection udpNetwork = Companion.getUdpNetwork();
            if (udpNetwork != null) return udpNetwork;
            final WeakReference<Context> contextWeakReference = Companion.getContextReference();
            if (contextWeakReference != null) {
                Context context = contextWeakReference.get();
                if (context != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    setUdpNetwork(new UdpConnection(context, 28451));
                    ServerInfo lastServer = ServerInfo.Companion.loadFromPreferences(preferences);
                    if (lastServer != null) {
                        UdpConnection networkUDP = getUdpNetwork();
                        if (networkUDP != null)
                            networkUDP.setConnectedServer(lastServer);
                    }
                }
            }
            return getUdpNetwork();
        }

        /**
         * A WeakReference does not keep the context alive. Set it before obtainUdpNetwork or
         * replaceUdpNetwork, since both need a live context to reach preferences.
         */
        public final void setContextReference(WeakReference<Context> value) {
            ConnectionMaintainService.setContextReference(value);
        }

        public final void setCurrentConnection(NetworkConnection value) {
            ConnectionMaintainService.setCurrentConnection(value);
        }

        /**
         * The old Bluetooth connection is closed before the new one is stored. Passing null closes
         * the current one and leaves none.
         */
        public final void replaceBluetoothNetwork(BluetoothConnection network) {
            BluetoothConnection networkBluetooth = getBluetoothNetwork();
            if (networkBluetooth != null) networkBluetooth.close();
            setBluetoothNetwork(network);
        }

        public final void setSocketConnection(SocketConnection connection) {
            ConnectionMaintainService.setSocketConnection(connection);
        }

        /**
         * Closes the old UDP connection, stores the new one, then saves the new connection's
         * server through apply, which writes asynchronously. Nothing is saved if the context is
         * gone, the new network is null, or it has no connected server.
         */
        public final void replaceUdpNetwork(UdpConnection network) {
            UdpConnection networkUDP = getUdpNetwork();
            if (networkUDP != null) networkUDP.close();
            setUdpNetwork(network);
            final WeakReference<Context> contextWeakReference = Companion.getContextReference();
            if (contextWeakReference != null) {
                Context context = contextWeakReference.get();
                if (context != null) {
                    // commit to preference
                    UdpConnection networkUDP2 = getUdpNetwork();
                    if (networkUDP2 != null) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        ServerInfo thisServer = networkUDP2.getConnectedServer();
                        if (thisServer != null) {
                            thisServer.saveToPreferences(editor);
                        }
                        editor.apply();
                    }
                }
            }
        }

        public final UdpConnection getUdpNetwork() {
            return ConnectionMaintainService.getUdpNetwork();
        }

        public final BluetoothConnection getBluetoothNetwork() {
            return ConnectionMaintainService.getBluetoothNetwork();
        }

        public final WeakReference<Context> getContextReference() {
            return ConnectionMaintainService.getContextReference();
        }

        public final NetworkConnection getCurrentConnection() {
            return ConnectionMaintainService.getCurrentConnection();
        }

        public final SocketConnection getSocketConnection() {
            return ConnectionMaintainService.getSocketConnection();
        }

        public final byte getConnectionType() {
            return ConnectionMaintainService.getConnectionType();
        }
        /**
         * A stored Bluetooth connection counts as connected just by being present. UDP is asked
         * for its own state, and with neither present the result is false.
         */
        public final boolean isConnected(){
            if(Companion.getBluetoothNetwork() != null){
                return true;
            }

            final UdpConnection udpNetwork = Companion.getUdpNetwork();
            if(udpNetwork != null){
                return udpNetwork.isConnected();
            }
            return false;
        }
        /**
         * Mirrors the first part of onStartCommand. Bluetooth is checked second, so when both
         * networks exist it ends up as the current connection with type 2.
         */
        public final void restoreLastConnection(){
            final UdpConnection networkUDP = Companion.getUdpNetwork();
            if(networkUDP != null){
                ConnectionMaintainService.setConnectionType((byte) 1);
                Companion.setCurrentConnection(networkUDP );
                networkUDP.setTimeout(0);
            }
            final BluetoothConnection networkBTH = Companion.getBluetoothNetwork();
            if(networkBTH != null){
                ConnectionMaintainService.setConnectionType((byte) 2);
                Companion.setCurrentConnection(networkBTH);
            }
        }



    }

    /**
     * Binder that hands the service instance to bound clients.
     */
    public final class LocalBinder extends Binder {

        @NotNull
        public final ConnectionMaintainService getService() {
            return ConnectionMaintainService.this;
        }
    }

    /**
     * Networks are released first. cancelAll removes every notification this app has posted, not
     * only the foreground one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseNetworks();
        Object mNM = this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM instanceof NotificationManager) {
            ((NotificationManager) mNM).cancelAll();
        }
    }

    /**
     * Closes and clears both static networks and the current connection. The socket connection and
     * connectionType are left as they are. A later obtainUdpNetwork call builds a fresh UDP
     * connection.
     */
    private void releaseNetworks() {
        BluetoothConnection networkBTH = getBluetoothNetwork();
        if (networkBTH != null) {
            networkBTH.close();
            setBluetoothNetwork(null);
        }
        UdpConnection networkUDP = getUdpNetwork();
        if (networkUDP != null) {
            networkUDP.close();
            setUdpNetwork(null);
        }
        setCurrentConnection(null);
    }


    /**
     * Marks whichever network exists as current, with Bluetooth winning when both do, and resets
     * the UDP timeout to 0. On a sticky restart the system passes a null intent, so
     * startForeground is skipped then.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ds","onStartCommand: ");
        UdpConnection networkUDP = getUdpNetwork();
        if (networkUDP != null) {
            setConnectionType((byte) 1);
            setCurrentConnection(networkUDP);
            networkUDP.setTimeout(0);
        }
        BluetoothConnection networkBTH = getBluetoothNetwork();
        if (networkBTH != null) {
            setConnectionType((byte) 2);
            setCurrentConnection(networkBTH);
        }
        if(intent != null){
            // The caller supplies the foreground notification as a parcelable extra under the key
            // notification.
            Notification extra = intent.getParcelableExtra("notification");
            startForeground(1986,extra);
            Log.e("ds","onStartCommand: "+extra);
        }
        return START_STICKY;// if the service is killed, still can be resumed by system
    }

    /**
     * static fields
     */
    private static @Nullable
    UdpConnection udpNetwork;

    private static @Nullable
    BluetoothConnection bluetoothNetwork;

    private static WeakReference<Context> contextReference;

    /**
     * Whichever transport onStartCommand or restoreLastConnection last chose; cleared by
     * releaseNetworks.
     */
    private static @Nullable
    NetworkConnection currentConnection;

    private static @Nullable
    SocketConnection socketConnection;

    // 1 = udp, 2 = bluetooth
    private static byte connectionType = 1;

    private static @Nullable UdpConnection getUdpNetwork() {
        return udpNetwork;
    }

    private static @Nullable
    BluetoothConnection getBluetoothNetwork() {
        return bluetoothNetwork;
    }

    private static WeakReference<Context> getContextReference() {
        return contextReference;
    }

    private static @Nullable
    NetworkConnection getCurrentConnection() {
        return currentConnection;
    }

    private static @Nullable
    SocketConnection getSocketConnection() {
        return socketConnection;
    }

    private static byte getConnectionType() {
        return connectionType;
    }

    private static void setConnectionType(byte value) {
        connectionType = value;
    }

    private static void setCurrentConnection(@Nullable NetworkConnection value) {
        currentConnection = value;
    }

    private static void setBluetoothNetwork(@Nullable BluetoothConnection value) {
        bluetoothNetwork = value;
    }

    private static void setSocketConnection(@Nullable SocketConnection value) {
        socketConnection = value;
    }

    private static void setUdpNetwork(@Nullable UdpConnection value) {
        udpNetwork = value;
    }

    private static void setContextReference(WeakReference<Context> value) {
        contextReference = value;
    }

    /**
     * Static singleton giving other classes access to the private static state.
     */
    public static final ConnectionMaintainCompanion Companion = new ConnectionMaintainCompanion();
}
