/*
 * Runs a video projection session as a foreground service: it serves device files over an embedded
 * FTP server and drives a remote projector over UDP. onStartCommand starts the FTP server. A
 * background thread then opens a projector connection to the server known to
 * ConnectionMaintainService, sends the session name (an FTP URL set beforehand through setFtpUrl),
 * and starts a HeartBeatTask and a receiver thread for playback updates. Static fields reached
 * through the companion let other components read isRunning, the connection, the session name and
 * a preview drawable. notifySessionFinished ends a session by broadcasting, stopping the service
 * and showing a toast; onDestroy then tells the projector, stops FTP and closes the connection.
 */
package com.zenrimex.utilitytools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.ui.WeakRefHandler;
import com.zenrimex.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public final class VideoProjectorService extends Service {
    /**
     * Built when the service object is created, so notifySessionFinished, which may run on the
     * receiver thread, can post the finish toast to the handler's thread.
     */
    private final VideoProjectorService.ServiceHandler handler = new VideoProjectorService.ServiceHandler(this);

    /**
     * Set only in onDestroy; the HeartBeatTask listener reads it through isStopped to end its
     * loop.
     */
    private boolean stopped;
    /**
     * Static, so the companion can report it without a service instance; it is true from onCreate
     * until onDestroy.
     */
    private static boolean isRunning;

    private static FtpServer ftpServer;
    private static UdpConnection projectorConnection;
    private static Drawable previewDrawable;
    private static String logTag = "VideoProjection";
    /**
     * Holds the URL written by setFtpUrl; the starter thread reads it when building the opening
     * packet, so it must be set before the service starts, or else the empty default is sent.
     */
    private static String sessionName = "";

    public static final String getLogTag() {
        return logTag;
    }

    /**
     * Static entry point that the heartbeat listener and the receiver thread use to end the
     * session.
     */
    public static final void endSession(VideoProjectorService service) {
        service.notifySessionFinished();
    }

    public static final boolean isStopped(VideoProjectorService service) {
        return service.stopped;
    }

    private static final class ServiceHandler extends WeakRefHandler<VideoProjectorService> {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the only handled case; when getReferent gives null, the message is
            // dropped.
            VideoProjectorService videoProjectorService = this.getReferent();
            if (videoProjectorService != null) {
                int what = msg.what;
                switch (what) {
                    case 0: {
                        Toast.makeText(videoProjectorService, R.string.projector_finished, Toast.LENGTH_LONG).show();
                        break;
                    }
                    default:
                }
            }

        }

        public ServiceHandler(VideoProjectorService videoProjectorService) {
            super(videoProjectorService);
        }
    }

    /**
     * Broadcasts SessionFinished on the same action that carries playback updates, asks the system
     * to stop the service, and posts message 0 so the toast is shown on the handler's thread
     * rather than the caller's. It can run more than once, for example from both a projector
     * finish packet and the heartbeat.
     */
    private final void notifySessionFinished() {
        Intent intent = new Intent("com.zenrimex.Videoprojector");
        intent.putExtra("SessionFinished", 0);
        this.sendBroadcast(intent);
        this.stopSelf();

        Message msg = new Message();
        msg.what = 0;
        this.handler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    public static final VideoProjectorService.VideoProjectorCompanion Companion = new VideoProjectorService.VideoProjectorCompanion();

    public static final class VideoProjectorCompanion {
        private VideoProjectorCompanion() {
        }

        public final boolean isRunning() {
            return VideoProjectorService.isRunning;
        }

        public final void setProjectorConnection(UdpConnection connection) {
            VideoProjectorService.projectorConnection = connection;
        }

        public final UdpConnection getProjectorConnection() {
            return VideoProjectorService.projectorConnection;
        }

        public final String getSessionName() {
            return VideoProjectorService.sessionName;
        }

        public final void setSessionName(String name) {
            VideoProjectorService.sessionName = name;
        }

        public final Drawable getPreviewDrawable() {
            return VideoProjectorService.previewDrawable;
        }

        public final void setPreviewDrawable(Drawable draw) {
            VideoProjectorService.previewDrawable = draw;
        }

        /**
         * Builds the URL from the local address of the shared UDP connection, the FTP port 28456
         * and filePath, then stores it as the session name; with no shared connection, the host
         * part becomes the text "null".
         */
        public final void setFtpUrl(String filePath) {
            String remoteFileName;

            VideoProjectorCompanion companion = VideoProjectorService.Companion;
            UdpConnection connected = ConnectionMaintainService.Companion.getUdpNetwork();
            remoteFileName = "ftp://admin:admin@" + (connected != null ? connected.getValidLocalIpAddress() : null) + ":" + "28456" + filePath;
            companion.setSessionName(remoteFileName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent nfIntent = new Intent(this, VideoProjectActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, ConnectionStatusActivity.Companion.createChannelId(this));
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setCategory(Notification.CATEGORY_SERVICE);
        }

        // PRIORITY_MIN (-2) keeps the ongoing notification low in the shade; tapping it opens
        // VideoProjectActivity.
        Notification notification = mBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_stat_pcremote_notification).setPriority(-2).setContentTitle(this.getText(R.string.videoproject_notify)).setContentText(this.getText(R.string.tap_open)).setContentIntent(contentIntent).build();
        // 34 combines FLAG_ONGOING_EVENT (2) and FLAG_NO_CLEAR (32), so the user cannot swipe the
        // notification away.
        notification.flags = 34;
        this.startForeground(1988, notification);
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting this first lets the heartbeat loop see the stop on its next pass.
        this.stopped = true;

        // Byte 3 tells the projector the session is over; it goes out before the connection is
        // closed below.
        byte[] endSession = new byte[]{3};
        UdpConnection connection = projectorConnection;
        if (connection != null) {
            connection.write(endSession);
        }
        if (ftpServer != null) {
            ftpServer.stop();
        }

        connection = projectorConnection;
        if (connection != null) {
            connection.close();
        }
        // The companion returns null until a new session opens another connection.
        projectorConnection = null;
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set up the embedded FTP server
        File ftpRoot = Environment.getExternalStorageDirectory();
        // Creates the config folder under external storage if it is missing, and copies the
        // bundled users file into it on every start before the user manager is pointed at it.
        String ftpRootPathAbs = ftpRoot.getAbsolutePath() + "/Zenrimex/ftpConfig/";
        final File ftpRootFolder = new File(ftpRootPathAbs);
        if (!ftpRootFolder.exists()) {
            ftpRootFolder.mkdirs();
        }

        AppUtils.copyRawResourceToFile(this, R.raw.users, ftpRootPathAbs + "users.properties");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory factory = new ListenerFactory();
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        String userFilePath = ftpRootPathAbs + "users.properties";
        final File userFile = new File(userFilePath);
        userManagerFactory.setFile(userFile);
        UserManager userManager = userManagerFactory.createUserManager();
        serverFactory.setUserManager(userManager);
        // This listener port must match the port that setFtpUrl writes into the URL.
        factory.setPort(28456);
        serverFactory.addListener("default", factory.createListener());
        ftpServer = serverFactory.createServer();

        try {
            if (ftpServer != null) {
                // A start failure is only logged, and the projection still goes ahead.
                ftpServer.start();
            }
        } catch (FtpException e) {
            e.printStackTrace();
        }

        // Keeps socket setup and sends off the main thread, where onStartCommand runs.
        class ProjectionStarter implements Runnable {
            public void startProjection() {
                UdpConnection connected = ConnectionMaintainService.Companion.getUdpNetwork();
                if (connected != null) {
                    // Without a shared connection or a known server, nothing starts and the
                    // service stays up with only FTP running.
                    final ServerInfo serverInfo = connected.getConnectedServer();
                    if (serverInfo != null) {
                        try {
                            VideoProjectorService.Companion.setProjectorConnection(new UdpConnection(VideoProjectorService.this, 28454));
                        } catch (SocketException e) {
                            e.printStackTrace();
                            // Ends the session at once when the projector socket cannot be opened.
                            VideoProjectorService.endSession(VideoProjectorService.this);
                            return;
                        }

                        UdpConnection projector = VideoProjectorService.Companion.getProjectorConnection();
                        if (projector != null) {
                            // Points the projector connection at the same server the shared
                            // connection talks to.
                            projector.setConnectedServer(serverInfo);
                        }

                        projector = VideoProjectorService.Companion.getProjectorConnection();
                        if (projector != null) {
                            projector.setTimeout(0);
                        }

                        try {
                            // Header: two zero bytes, then the 4-byte length of the encoded session name
                            byte[] sessionNameUtf16 = AppUtils.toUtf16WithBom(VideoProjectorService.Companion.getSessionName());
                            // Packet layout is two zero bytes, a 4-byte length, then the encoded
                            // name; a 20-byte encoding gives a 26-byte packet with the name at
                            // offsets 6 to 25.
                            final byte[] bios = new byte[6 + sessionNameUtf16.length];
                            bios[0] = 0;
                            bios[1] = 0;
                            AppUtils.writeInt(sessionNameUtf16.length, bios, 2);
                            System.arraycopy(sessionNameUtf16, 0, bios, 6, sessionNameUtf16.length);
                            projector = VideoProjectorService.Companion.getProjectorConnection();
                            if (projector != null) {
                                projector.sendConfirmedToServer(bios);
                            }

                            (new HeartBeatTask(new HeartBeatTask.HeartBeatListener() {
                                @Override
                                public Context getContext() {
                                    return VideoProjectorService.this;
                                }

                                @Override
                                public void onConnectionLost() {
                                    VideoProjectorService.endSession(VideoProjectorService.this);
                                }

                                @Override
                                public boolean isStopped() {
                                    return VideoProjectorService.isStopped(VideoProjectorService.this);
                                }
                            })).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Starts even if the opening packet failed, and keeps reading until an
                        // IOException other than a timeout occurs.
                        Thread receiverThread = new Thread() {
                            @Override
                            public void run() {
                                // One 1024-byte buffer and one Intent are reused, so each
                                // broadcast carries the latest PTS and duration extras.
                                final byte[] bios = new byte[1024];
                                Intent intent = new Intent("com.zenrimex.Videoprojector");
                                UdpConnection receiver = VideoProjectorService.Companion.getProjectorConnection();
                                if (receiver != null) {
                                    receiver.setTimeout(0);
                                }

                                while (true) {
                                    try {
                                        UdpConnection current = VideoProjectorService.Companion.getProjectorConnection();
                                        if (current != null) {
                                            current.receiveResponse(bios);
                                        }

                                        // The first byte selects the message: 2 carries a float at
                                        // offset 1 and an int at offset 5, 4 ends the session, and
                                        // any other value is ignored.
                                        switch (bios[0]) {
                                            case 2:
                                                Log.e(VideoProjectorService.getLogTag(), "recv: PROJECTORACK_PTS");
                                                intent.putExtra("UpdatePTS", AppUtils.readFloat(bios, 1));
                                                intent.putExtra("UpdateDuration", AppUtils.readInt(bios, 5));
                                                VideoProjectorService.this.sendBroadcast(intent);
                                                break;
                                            case 4:
                                                Log.e(VideoProjectorService.getLogTag(), "recv: PROJECTORACK_SESSIONFINISHED");
                                                // The loop keeps running after this; it ends only
                                                // when a read fails with something other than a
                                                // timeout.
                                                VideoProjectorService.endSession(VideoProjectorService.this);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        if (!(e instanceof SocketTimeoutException)) {
                                            return;
                                        }
                                    }
                                }
                            }
                        };
                        receiverThread.start();
                    }
                }
            }

            @Override
            public void run() {
                this.startProjection();
            }
        }

        new Thread(new ProjectionStarter()).start();
        // 1 is START_STICKY, which asks the system to recreate the service if it is killed.
        return 1;
    }

    public VideoProjectorService() {
    }
}
