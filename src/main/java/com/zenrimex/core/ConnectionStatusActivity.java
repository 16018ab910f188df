/*
 * Shows whether the app is linked to a server over Wi-Fi or Bluetooth, and starts
 * ConnectionMaintainService for a new link. It binds to the service while started. On binding, if
 * the service is not connected, it builds a UdpConnection on port 28451 and asks the service to
 * reconnect to the last server; a result of type 6 then runs startConnectionService. A choice made
 * in ConnectionPage (request code 1) comes back through onActivityResult, which starts the service
 * with an ongoing notification and animates the card from "no connection" to "connected". Two
 * seconds later the card is swapped for an ad banner. Static fields hold the Wi-Fi and Bluetooth
 * connections, so they outlive any one activity instance.
 */
package com.zenrimex.core;

import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrimex.network.BluetoothConnection;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.UdpConnection;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionStatusActivity extends android.support.v7.app.AppCompatActivity {
    public static final Companion Companion = new Companion();
    /**
     * Set in onServiceConnected or through Companion.setWifiConnection, and read by
     * startConnectionService.
     */
    private static UdpConnection wifiConnection;
    /**
     * Set from outside through Companion. onActivityResult hands it to the service and then sets
     * it back to null.
     */
    private static BluetoothConnection bluetoothConnection;
    /**
     * Has a single thread, so queued ConnectHostTask runs never overlap.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Built in onCreate from the configured factory and stays null when no factory is set; every
     * use checks for null.
     */
    private IAdsManager adsManager;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected. Being non-null is also what
     * lets unbindMaintainService call unbindService.
     */
    private ConnectionMaintainService maintainService;
    /**
     * Both card views are null while the card is not in the ad container; showConnection then
     * inflates it again.
     */
    private View noConnectionView;
    private View connectedView;
    /**
     * A raw map from Integer view id to View, filled lazily by findCachedView.
     */
    private HashMap viewCache;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectionStatusActivity activity = ConnectionStatusActivity.this;
            // Only a LocalBinder yields the service; any other binder leaves maintainService null.
            ConnectionMaintainService.LocalBinder binder = (ConnectionMaintainService.LocalBinder)(!(service instanceof ConnectionMaintainService.LocalBinder) ? null : service);
            activity.maintainService = binder != null ? binder.getService() : null;
            // Reconnects only when the service is not already connected, so a rebind while
            // connected changes nothing.
            if (!ConnectionMaintainService.Companion.isConnected()) {
                try {
                    // the constructor may throw an undeclared IOException
                    if (false) {
                        throw (IOException) null;
                    }
                    UdpConnection udpConnection = new UdpConnection(ConnectionStatusActivity.this, 28451);
                    ConnectionStatusActivity.Companion.setWifiConnection(udpConnection);
                    ConnectionMaintainService connectedService = getMaintainService(ConnectionStatusActivity.this);
                    if (connectedService != null) {
                        // messageListener restarts the service on result type 6, and emptyListener
                        // ignores server confirmations.
                        connectedService.connectToLastServer(udpConnection, (NetworkConnection.ConnectionResultListener)getMessageListener(ConnectionStatusActivity.this), (NetworkConnection.ServerConfirmListener)getEmptyListener(ConnectionStatusActivity.this));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ConnectionStatusActivity.this.maintainService = null;
        }
    };
    private final NetworkConnection.ConnectionResultListener messageListener = new NetworkConnection.ConnectionResultListener() {
        @Override
        public void onResult(byte type, ServerInfo info) {
            // Types other than 6 are ignored. startConnectionService changes views, so it is moved
            // onto the UI thread.
            if (type == 6) {
                ConnectionStatusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ConnectionStatusActivity.restartConnectionService(ConnectionStatusActivity.this);
                    }
                });
            }
        }
    };
    private final EmptyListener emptyListener = new EmptyListener();
    /**
     * Created in the constructor and carries the delayed banner swap posted from showConnection.
     */
    private final Handler handler;

    public static final Handler getHandler(ConnectionStatusActivity activity) {
        return activity.handler;
    }

    /**
     * Clears the container, which removes any banner, and inflates the card into it with the
     * connected view hidden. The connect button opens ConnectionPage with request code 1, and its
     * result comes back in onActivityResult.
     */
    private final void inflateConnectionCard(ViewGroup layout) {
        layout.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.connection_card, layout);
        this.noConnectionView = view.findViewById(R.id.no_connection);
        this.connectedView = view.findViewById(R.id.connected);
        View connected = this.connectedView;
        if (connected != null) {
            // 4 is View.INVISIBLE, so the connected view keeps its space until it is animated in.
            connected.setVisibility(4);
        }

        View buttonConnectNoConnection = view.findViewById(R.id.no_connection_connect);
        buttonConnectNoConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                ConnectionStatusActivity activity = ConnectionStatusActivity.this;
                activity.startActivityForResult(new Intent(activity, ConnectionPage.class), 1);
            }
        });
    }

    public ConnectionStatusActivity() {
        this.handler = new Handler();
    }

    public static final void setNoConnectionView(ConnectionStatusActivity activity, View view) {
        activity.noConnectionView = view;
    }

    public static final void setMaintainService(ConnectionStatusActivity activity, ConnectionMaintainService service) {
        activity.maintainService = service;
    }

    public static final void setBluetoothConnection(BluetoothConnection connection) {
        bluetoothConnection = connection;
    }

    public static final void setWifiConnection(UdpConnection connection) {
        wifiConnection = connection;
    }

    /**
     * Animates the card for the given server name with a Wi-Fi or Bluetooth icon. The
     * no-connection view slides out and is hidden, and the connected view appears when its enter
     * animation starts. When that animation ends, the icon animates; 2000 ms later the connected
     * view exits and the container is cleared for a banner.
     */
    private final void showConnection(String server, boolean isWifi) {
        final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        if(adView != null)
        {
            // A missing reference means the card is not in the container, for example while a
            // banner shows, so the card is inflated first.
            if(noConnectionView == null || connectedView == null)
            {
                // inflate the card if it is not shown yet
                inflateConnectionCard(adView);
            }
            final View connected = this.connectedView;
            if(connected != null)
            {
                View noConnection = this.noConnectionView;
                if(noConnection != null)
                {
                    ((ImageView)connected.findViewById(R.id.connected_type)).setImageResource(isWifi ? R.drawable.ic_wifi_white_36px : R.drawable.ic_bluetooth_white_36px);
                    Animation hideNoConnection = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.connection_view_exit);
                    hideNoConnection.setAnimationListener(new HideViewListener(noConnection));
                    noConnection.startAnimation(hideNoConnection);
                    View tvServer = connected.findViewById(R.id.connected_server);

                    TextView serverText = (TextView)(!(tvServer instanceof TextView) ? null : tvServer);
                    if(serverText != null)
                    {
                        serverText.setText(server);
                    }

                    Animation showConnection = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.connection_view_enter);
                    showConnection.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ImageView icon = (ImageView)connected.findViewById(R.id.connected_icon);
                            Drawable drawable = icon.getDrawable();
                            if(drawable instanceof Animatable)
                            {
                                ((Animatable)drawable).start();
                            }

                            icon.setAlpha(1.0F);
                            // Delayed on the activity's handler. onDestroy removes it, so a
                            // screen left within the delay loads no banner.
                            ConnectionStatusActivity.getHandler(ConnectionStatusActivity.this).postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    Animation hideConnection = AnimationUtils.loadAnimation(ConnectionStatusActivity.this.getApplicationContext(), R.anim.connection_view_exit);
                                    hideConnection.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            (new Handler()).post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // Checks that the ad container can still be found
                                                    // before it is cleared and the banner is loaded.
                                                    if((LinearLayout)ConnectionStatusActivity.this.findViewById(R.id.adView) != null)
                                                    {
                                                        adView.removeAllViews();
                                                        ConnectionStatusActivity activity = ConnectionStatusActivity.this;
                                                        // With both references cleared, the next
                                                        // showConnection inflates a fresh card.
                                                        setNoConnectionView(activity, null);
                                                        setConnectedView(activity, null);
                                                        IAdsManager manager = ConnectionStatusActivity.this.getAdsManager();
                                                        if(manager != null)
                                                        {
                                                            manager.loadBanner(ConnectionStatusActivity.this, adView);
                                                        }

                                                    }
                                                }
                                            });
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }
                                    });
                                    connected.startAnimation(hideConnection);
                                }
                            }, 2000L);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationStart(Animation animation) {
                            connected.setVisibility(View.VISIBLE);
                        }
                    });
                    connected.startAnimation(showConnection);
                }
            }

        }
    }

    public static final ConnectionMaintainService getMaintainService(ConnectionStatusActivity activity) {
        return activity.maintainService;
    }

    public static final void setConnectedView(ConnectionStatusActivity activity, View view) {
        activity.connectedView = view;
    }

    public static final NetworkConnection.ConnectionResultListener getMessageListener(ConnectionStatusActivity activity) {
        return activity.messageListener;
    }

    public static final EmptyListener getEmptyListener(ConnectionStatusActivity activity) {
        return activity.emptyListener;
    }

    public static final void restartConnectionService(ConnectionStatusActivity activity) {
        activity.startConnectionService();
    }

    /**
     * Registers wifiConnection with the service and builds an ongoing notification naming the
     * server. It then starts the service. If wifiConnection has a connected server with a name, it
     * also shows that server on the card and queues the TCP host check.
     */
    private final void startConnectionService() {
        ConnectionMaintainService.Companion.replaceUdpNetwork(wifiConnection);
        Context context = this;
        Intent connectIntent = new Intent(context, ConnectionMaintainService.class);
        // Objects.requireNonNull throws NullPointerException if the companion has no UDP network
        // after the replace above.
        String notifyText = getText(R.string.main_connect_notify_establish_wifi).toString() + Objects.requireNonNull(ConnectionMaintainService.Companion.getUdpNetwork()).getServerDescription();
        String CHANNEL_ID = createChannelId();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID);
        // Notification.CATEGORY_SERVICE exists only from API 21, so older versions skip the
        // category.
        if (Build.VERSION.SDK_INT >= 21)
            builder.setCategory(Notification.CATEGORY_SERVICE);


        Notification notification = builder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_pcremote_notification)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(notifyText)
                .setContentText( getText(R.string.tap_open))
                .setContentIntent(pendingIntent)
                .build();
        // Assigning replaces every flag set by build() with ongoing and no-clear, so the user
        // cannot swipe the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        connectIntent.putExtra("notification", notification);
        if(Build.VERSION.SDK_INT >= 26)
        {
            // On API 26 and above the platform requires a service started this way to call
            // startForeground within a short time limit.
            startForegroundService(connectIntent);
        }
        else
        {
            startService(connectIntent);
        }
        UdpConnection connection = wifiConnection;
        if(connection != null)
        {
            ServerInfo server = connection.getConnectedServer();
            if(server != null)
            {
                String serverName = server.getName();
                if(serverName != null)
                {
                    // With no server name the service is still started, but the card and the TCP
                    // check are skipped.
                    showConnection(serverName, true);
                    ConnectionStatusActivity.Companion.connectHostViaTcp();
                }

            }
        }
    }

    private final void bindMaintainService() {
        // The flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
        // running.
        bindService(new Intent(this, ConnectionMaintainService.class), this.serviceConnection, 1);
    }

    public static final UdpConnection getWifiConnection() {
        return wifiConnection;
    }

    public static final BluetoothConnection getBluetoothConnection() {
        return bluetoothConnection;
    }

    public static final ExecutorService getExecutor() {
        return executor;
    }

    private final void unbindMaintainService() {
        // If the bind has not reached onServiceConnected yet, maintainService is null and no
        // unbind is made.
        if(this.maintainService != null)
        {
            this.unbindService(this.serviceConnection);
        }

    }

    /**
     * Returns an empty ID below API 26, where channels do not exist. On newer versions it
     * registers the channel before returning. IMPORTANCE_MIN keeps the notification silent and
     * out of the status bar.
     */
    private final String createChannelId() {
        String channelId = "";
        if (Build.VERSION.SDK_INT < 26)
            return channelId;
        // The ID comes from the package name, so each call registers the same channel again; the
        // platform accepts a repeated create for an existing ID.
        channelId = Companion.createChannelId(this);
        int importance = NotificationManager.IMPORTANCE_MIN;
        String name = Config.INSTANCE.getAppName(this);
        NotificationChannel chan = new NotificationChannel(channelId, name ,importance);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        Object service = ConnectionStatusActivity.this.getSystemService("notification");
        if (!(service instanceof NotificationManager))
            service = null;

        NotificationManager manager = (NotificationManager)service;
        if (manager != null)
        {
            manager.createNotificationChannel(chan);
        }

        return channelId;
    }

    /**
     * A null lookup result is stored, but reading it back gives null again, so the next call
     * searches the view tree once more.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            this.viewCache = new HashMap()
            ;
        }
        View result = (View)this.viewCache.get(Integer.valueOf(id));
        if (result == null) {
            result = this.findViewById(id);
            this.viewCache.put(id, result);
        }

        return result;
    }

    public final IAdsManager getAdsManager() {
        return this.adsManager;
    }

    /**
     * Shakes the card sideways in pixels, with swings shrinking 25, 15, 6 and ending at 0 over
     * 1000 ms. It does nothing while the card is not shown.
     */
    public final void shakeNoConnectionView() {
        if(this.noConnectionView != null)
        {
            float[] frames = new float[]{0.0F, 25.0F, -25.0F, 25.0F, -25.0F, 15.0F, -15.0F, 6.0F, -6.0F, 0.0F};
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.noConnectionView, "translationX", Arrays.copyOf(frames, frames.length));

            animator.setDuration(1000L);
            animator.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on an OK result for request code 1 that carries data; a missing "isWifi" extra
        // counts as Wi-Fi.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            if (data.getBooleanExtra("isWifi", true)) {
                startConnectionService();
            } else {
                // The Bluetooth path repeats the notification steps of startConnectionService with
                // the Bluetooth text, and uses an empty string when there is no device name.
                ConnectionMaintainService.Companion.replaceBluetoothNetwork(bluetoothConnection);
                ConnectionMaintainService.Companion.restoreLastConnection();
                Context context = this;
                Intent connectIntent = new Intent(context, ConnectionMaintainService.class);
                String notifyPrefix = getText(R.string.main_connect_notify_establish_bth).toString();
                BluetoothConnection connection = bluetoothConnection;
                String serverName;
                if (connection == null || (serverName = connection.getDeviceName()) == null) {
                    serverName = "";
                }
                String notifyText = notifyPrefix + serverName;
                String CHANNEL_ID = createChannelId();
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, CHANNEL_ID);
                if (Build.VERSION.SDK_INT >= 21)
                    builder.setCategory(Notification.CATEGORY_SERVICE);

                Notification notification = builder
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_stat_pcremote_notification)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setContentTitle(notifyText)
                        .setContentText( getText(R.string.tap_open))
                        .setContentIntent(pendingIntent)
                        .build();
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                connectIntent.putExtra("notification", notification);
                if(Build.VERSION.SDK_INT >= 26)
                {
                    startForegroundService(connectIntent);
                }
                else
                {
                    startService(connectIntent);
                }
                BluetoothConnection connected = bluetoothConnection;
                String connectedName;
                if (connected == null || (connectedName = connected.getDeviceName()) == null) {
                    connectedName = "";
                }
                showConnection(connectedName, false);
                // Cleared once handed to the service, so a later Bluetooth result without a new
                // set passes null and shows an empty name.
                bluetoothConnection = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAdsManager.Factory adsManagerFactory = Config.INSTANCE.getAdsManagerFactory();
        if (adsManagerFactory != null) {
            this.adsManager = adsManagerFactory.create();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the handler before the ads manager is destroyed, so no queued banner load runs
        // against a destroyed manager.
        this.handler.removeCallbacksAndMessages(null);
        IAdsManager manager = this.adsManager;
        if (manager != null) {
            manager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        IAdsManager manager = this.adsManager;
        if (manager != null) {
            manager.pause();
        }
        ConnectionMaintainService service = this.maintainService;
        if (service != null) {
            // Runs on every pause, including when ConnectionPage opens on top of this activity.
            service.stopConnectedUdp();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout must contain R.id.adView; a null result would throw at getChildCount or in
        // inflateConnectionCard.
        LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
        if (ConnectionMaintainService.Companion.isConnected()) {
            // No children means neither the card nor a banner is shown, so a banner is loaded only
            // into an empty container.
            if (layout.getChildCount() == 0) {
                IAdsManager manager = this.adsManager;
                if (manager != null) {
                    manager.loadBanner(this, layout);
                }
            }
            // Each resume while connected queues another host check; ConnectHostTask returns early
            // if the socket already matches the server.
            Companion.connectHostViaTcp();
        } else {
            inflateConnectionCard(layout);
        }
        IAdsManager manager = this.adsManager;
        if (manager != null) {
            manager.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop keeps the service bound only while the
        // activity is visible.
        bindMaintainService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindMaintainService();
    }


    /**
     * Reaches the activity's static state through the single Companion instance and queues the TCP
     * host check.
     */
    public static final class Companion {

        public final UdpConnection getWifiConnection() {
            return ConnectionStatusActivity.getWifiConnection();
        }

        private Companion() {
        }

        public final void setBluetoothConnection(BluetoothConnection conn) {
            ConnectionStatusActivity.setBluetoothConnection(conn);
        }

        public final void setWifiConnection(UdpConnection conn) {
            ConnectionStatusActivity.setWifiConnection(conn);
        }

        public final BluetoothConnection getBluetoothConnection() {
            return ConnectionStatusActivity.getBluetoothConnection();
        }


        /**
         * Returns an empty ID below API 26. Otherwise it appends the suffix straight to the
         * package name, so package "a.b" gives "a.bn_channel_id".
         */
        public final String createChannelId(Context context) {
            String CHANNEL_ID = "";
            if (Build.VERSION.SDK_INT >= 26) {
                Context applicationContext = context.getApplicationContext();
                CHANNEL_ID = applicationContext.getPackageName() + "n_channel_id";
            }

            return CHANNEL_ID;
        }

        public final void connectHostViaTcp() {
            // Each call queues another run; duplicates execute in turn on the one thread, and each
            // re-reads the current socket and server before acting.
            ConnectionStatusActivity.getExecutor().execute(ConnectHostTask.INSTANCE);
        }


    }


}
