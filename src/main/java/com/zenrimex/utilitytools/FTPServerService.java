/*
 * Runs an FTP server on port 28456 as a foreground service whose notification leads back to
 * DataCable. The server and a running flag are static, so DataCable reads the state through the
 * companion's isRunning without binding. onCreate sets the flag and goes to the foreground.
 * onStartCommand builds the server from a users.properties file written to external storage.
 * onDestroy stops the server and clears the flag.
 */
package com.zenrimex.utilitytools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.util.AppUtils;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public final class FTPServerService extends Service {

    public static final ServiceCompanion Companion = new ServiceCompanion();
    /**
     * Shared by every start command, so a later start can stop the server created by an earlier
     * one.
     */
    private static FtpServer ftpServer;
    /**
     * Set true in onCreate, before any server is started, and cleared in onDestroy. It reports
     * that the service exists, not that the FTP server started.
     */
    private static boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = this;
        Intent resultIntent = new Intent(context, DataCable.class);
        // Tapping the notification reopens DataCable, where the stop button is shown.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        String notificationChannelId = ConnectionStatusActivity.Companion.createChannelId(context);
        Notification notification = (Build.VERSION.SDK_INT >= 21 ? new NotificationCompat.Builder(context, notificationChannelId)
                .setCategory("service") : new NotificationCompat.Builder(context, notificationChannelId))
                .setOngoing(true).setSmallIcon(R.drawable.ic_stat_pcremote_notification).setPriority(-2)
                .setContentTitle(getText(R.string.datacable_notify))
                .setContentText(getText(R.string.tap_open)).setContentIntent(resultPendingIntent).build();

        notification.flags = NotificationCompat.FLAG_ONGOING_EVENT|NotificationCompat.FLAG_NO_CLEAR;

        // startForeground needs a nonzero id; the same notification stays for the life of the
        // service.
        startForeground(1987, notification);
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ftpServer != null) {
            FtpServer ftpServer = FTPServerService.ftpServer;
            if (ftpServer != null) {
                ftpServer.stop();
            }
        }

        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The users file is copied out of the app's raw resources because the properties user
        // manager reads it from a file path.
        String strConfig = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Zenrimex/ftpConfig/";
        File configFile = new File(strConfig);
        if (!configFile.exists()) configFile.mkdirs();

        AppUtils.copyRawResourceToFile(getApplicationContext(), R.raw.users, strConfig + "users.properties");

        FtpServerFactory serverFactory = new FtpServerFactory();

        ListenerFactory listenerFactory = new ListenerFactory();

        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        String usersFile = strConfig + "users.properties";
        userManagerFactory.setFile(new File(usersFile));

        try {
            UserManager userManager = userManagerFactory.createUserManager();

            serverFactory.setUserManager(userManager);

            listenerFactory.setPort(28456);
            serverFactory.addListener("default", listenerFactory.createListener());


            // A repeated start command stops the old server first, so only one listener stays
            // bound to the port.
            if (FTPServerService.ftpServer != null) {
                FTPServerService.ftpServer.stop();
            }
            ftpServer = serverFactory.createServer();
            FtpServer ftpServer = FTPServerService.ftpServer;
            if (ftpServer != null) {
                ftpServer.start();
            }

        } catch (FtpServerConfigurationException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FtpException e) {
            e.printStackTrace();
        }


        return 1;
    }

    public final static class ServiceCompanion {
        private ServiceCompanion() {
        }

        public final boolean isRunning() {
            return FTPServerService.running;
        }
    }
}
