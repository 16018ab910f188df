/*
 * Android service that runs an Apache FtpServer on port 28456 with user accounts read from a
 * properties file copied out of the app's raw resources onto external storage. onCreate puts the
 * service in the foreground with a notification that opens DataCable. Each onStartCommand copies
 * the user file, builds a new server, stops any earlier one and starts the new one, and onDestroy
 * stops it. The server sits in a static field, so every instance of the service shares it.
 */
package com.zenrimex.vipportable;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public class FTPServerService extends Service {
    /**
     * Resolved once, when the class loads, from the external storage path.
     */
    private static String m_ftpConfigDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zenrimex/ftpConfig/";
    private static FtpServer m_server = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Create the config folder if necessary
        File f = new File(m_ftpConfigDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Copied on every start, before the user manager below reads the file.
        HelperClass.copyResourceFile(ZenrimexApp.getAppContext(), R.raw.users, m_ftpConfigDir + "users.properties");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory factory = new ListenerFactory();

        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        String filename = m_ftpConfigDir + "users.properties";
        File files = new File(filename);
        userManagerFactory.setFile(files);

        serverFactory.setUserManager(userManagerFactory.createUserManager());
        factory.setPort(28456);
        serverFactory.addListener("default", factory.createListener());
        // Stopping the previous server first keeps two servers from contending for the same port.
        if (m_server != null) {
            m_server.stop();
        }
        m_server = serverFactory.createServer();
        // A failed start is only printed; m_server still holds the server that did not start.
        try {
            m_server.start();
        } catch (FtpException e) {
            e.printStackTrace();
        }
        // START_STICKY has the system recreate the service after it is killed and call this again,
        // possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.monectportable)
                        .setContentTitle(this.getText(R.string.app_name))
                        .setContentText(getText(R.string.datacable_notify));
        // Creates an explicit intent for the DataCable activity
        Intent resultIntent = new Intent(this, DataCable.class);

        // Request code 0 and no flags; tapping the notification opens DataCable.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent, 0
                );
        mBuilder.setContentIntent(resultPendingIntent);
        //this id should be constant
        //if it is changed, another notification will appear.
        startForeground(1987, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_server != null) {
            m_server.stop();
        }
    }
}
