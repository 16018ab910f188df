/*
 * Screen that starts and stops the FTP server service, shows the server address and reports
 * external-storage usage. onCreate checks once whether the service runs to pick the button icon,
 * address text, hint and visibility of the open-on-PC button; SwitchFTPService toggles the service
 * and sets the same views the same way. SendOpenURLCommand packs the FTP URL of external storage
 * into a message for the shared wifi UDP connection of ConnectionMaintainService; it runs after
 * each start and when the open-on-PC button is tapped. onResume reports a screen view to Google
 * Analytics.
 */
package com.zenrimex.vipportable;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.ui.MoActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DataCable extends MoActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datacable);

        // Checked once here; the control button's handler checks again on each tap.
        boolean bssservicerun = HelperClass.IsServiceRunning(this, FTPServerService.class.getName());

        final Button btn = ((Button) findViewById(R.id.control));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                SwitchFTPService();
            }

        });
        Button btnopenurl = (Button) findViewById(R.id.openinpc);
        btnopenurl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SendOpenURLCommand();
            }
        });

        if (bssservicerun) {
            btn.setBackgroundResource(R.drawable.ss_pause);
            TextView tv = ((TextView) findViewById(R.id.ftpaddr));
            // The address uses the host IP reported by the wifi UDP connection and port 28456, the
            // port FTPServerService listens on.
            tv.setText("ftp://admin:admin@" + ConnectionMaintainService.m_wifi_udp.GetHostIP() + ":28456");

            TextView tv1 = ((TextView) findViewById(R.id.hint));
            tv1.setText(R.string.datacablehint_running);

            btnopenurl.setVisibility(View.VISIBLE);
        } else {
            btn.setBackgroundResource(R.drawable.ss_play);
            TextView tv = ((TextView) findViewById(R.id.ftpaddr));
            tv.setText("");
            TextView tv1 = ((TextView) findViewById(R.id.hint));
            tv1.setText(R.string.datacablehint);

            btnopenurl.setVisibility(View.INVISIBLE);
        }

        //get disk information
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Any other state, such as read-only media, leaves the storage views untouched.
            File path = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(path.getPath());
            long blocSize = statfs.getBlockSize();
            long totalBlocks = statfs.getBlockCount();
            long availaBlock = statfs.getAvailableBlocks();
            // Byte totals are computed as long products, so 4096-byte blocks times 7,000,000
            // blocks give 28,672,000,000 bytes without overflow.
            long usedBlock = totalBlocks - availaBlock;
            String[] total = HelperClass.filesize(blocSize * totalBlocks);
            String[] used = HelperClass.filesize(blocSize * usedBlock);
            TextView tv = ((TextView) findViewById(R.id.sdcardstate));
            // Each size shows element 0 followed by element 1 of the array that
            // HelperClass.filesize returns.
            String str = getText(R.string.storagedevice).toString() + used[0] + used[1] + "/" + total[0] + total[1];
            tv.setText(str);
            ProgressBar pb = ((ProgressBar) findViewById(R.id.sdcardpb));
            // The bar works in blocks rather than bytes; the used share comes out the same.
            pb.setMax((int) totalBlocks);
            pb.setProgress((int) usedBlock);
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            Toast.makeText(this, getText(R.string.sdcardunmounted), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The message is byte 25, the encoded length, then the UTF-16 bytes of the URL with the
     * storage path appended.
     */
    void SendOpenURLCommand() {
        String s = "ftp://admin:admin@" + HelperClass.GetLocalIP(ZenrimexApp.getAppContext()) + ":28456" + Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            // Java's "UTF-16" encoding puts a two-byte byte-order mark first, so a 40-character
            // URL becomes 82 bytes and an 87-byte message.
            byte[] bypath = s.getBytes("UTF-16");
            byte[] bylen = HelperClass.intToByteArray(bypath.length);
            // Sized for a four-byte length; a different length from intToByteArray would break the
            // copies below.
            byte[] byplaycomm = new byte[5 + bypath.length];
            byplaycomm[0] = (byte) 25;
            System.arraycopy(bylen, 0, byplaycomm, 1, bylen.length);
            System.arraycopy(bypath, 0, byplaycomm, 1 + bylen.length, bypath.length);
            try {

                // Send and encoding errors are only printed, so the user sees no failure.
                ConnectionMaintainService.m_wifi_udp.send(byplaycomm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-checks the service on each tap rather than trusting the state shown on screen.
     */
    protected void SwitchFTPService() {
        boolean bssservicerun = HelperClass.IsServiceRunning(this, FTPServerService.class.getName());
        Button btn = ((Button) findViewById(R.id.control));

        if (bssservicerun) {
            Intent it = new Intent(this, FTPServerService.class);
            stopService(it);
            // Views revert only if this follow-up check finds the service gone; otherwise the
            // screen keeps showing the running state.
            if (!HelperClass.IsServiceRunning(this, FTPServerService.class.getName())) {
                btn.setBackgroundResource(R.drawable.ss_play);
                ((TextView) findViewById(R.id.ftpaddr)).setText("");
                ((TextView) findViewById(R.id.hint)).setText(R.string.datacablehint);
                ((Button) findViewById(R.id.openinpc)).setVisibility(View.INVISIBLE);
            }
        } else {
            Intent it = new Intent(this, FTPServerService.class);
            // Unlike the stop path, the views switch to the running state at once without checking
            // that the service started.
            startService(it);
            btn.setBackgroundResource(R.drawable.ss_pause);
            TextView tv = ((TextView) findViewById(R.id.ftpaddr));
            tv.setText("ftp://admin:admin@" + HelperClass.GetLocalIP(this) + ":28456");

            ((TextView) findViewById(R.id.hint)).setText(R.string.datacablehint_running);
            ((Button) findViewById(R.id.openinpc)).setVisibility(View.VISIBLE);

            // Each start also sends the open-URL message.
            SendOpenURLCommand();
        }
    }

    /**
     * Runs on every return to this screen, so each visit counts as a separate screen view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ZenrimexApp application = (ZenrimexApp) getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Mode~data_cable");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The FTP service was started with startService, so its lifetime is not tied to this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
