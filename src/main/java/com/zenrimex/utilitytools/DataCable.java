/*
 * Runs the screen that shares the device's external storage with a computer over FTP. The
 * play/pause button starts or stops FTPServerService once a network connection exists and write
 * permission is granted. It then shows the ftp address with port 28456, which is also the
 * service's listener port. The UI state comes from the service's static isRunning flag, so
 * reopening the screen restores it. The companion sends that address to the computer over the
 * shared UDP connection, both when the server starts and when "open on PC" is tapped.
 */
package com.zenrimex.utilitytools;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.util.AppUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class DataCable extends ConnectionStatusActivity {

    public static final Companion companion = new Companion();

    private HashMap viewCache;

    /**
     * Returns early in two cases: when permission is missing, a request is launched and
     * onRequestPermissionsResult calls this method again once it is granted; when no UDP
     * connection exists, nothing changes. The UI is switched as soon as startService or
     * stopService is called, without waiting for the service to run its onCreate or onDestroy.
     */
    private final void toggleFtpServer() {
        if (ConnectionMaintainService.Companion.isConnected()) {
            if (!checkStoragePermission())
                return;
            ImageButton btn = (ImageButton) findViewById(R.id.control);

            if (FTPServerService.Companion.isRunning()) {
                stopService(new Intent(this, FTPServerService.class));
                btn.setImageResource(R.drawable.ic_play_circle_outline_white_36px);
                TextView tv = (TextView) findViewById(R.id.ftp_address);
                tv.setText("");

                ((TextView) findViewById(R.id.hint)).setText(R.string.datacablehint);
                View view = findViewById(R.id.open_on_pc);
                view.setVisibility(View.GONE);

            } else {
                UdpConnection udpConnection = ConnectionMaintainService.Companion.getUdpNetwork();
                if (udpConnection == null)
                    return;

                startService(new Intent(this, FTPServerService.class));
                btn.setImageResource(R.drawable.ic_pause_white_36px);
                TextView tv = (TextView) findViewById(R.id.ftp_address);
                String myIP = udpConnection.getValidLocalIpAddress();
                String shareUrl = "ftp://admin:admin@" + myIP + ":28456";
                tv.setText(shareUrl);

                ((TextView) findViewById(R.id.hint)).setText(R.string.datacablehint_running);
                View view = findViewById(R.id.open_on_pc);
                view.setVisibility(View.VISIBLE);
                companion.sendFtpAddressToPc();
            }
        } else {
            // Without a connection the server is never touched; the base activity's no-connection
            // view is shaken instead.
            shakeNoConnectionView();
        }
    }

    /**
     * Returns true only when write access is already granted. Otherwise it starts the request,
     * with an explanation dialog first if the system asks for one, and returns false. Request code
     * 0 must match the check in onRequestPermissionsResult.
     */
    private final boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                new AlertDialog.Builder(this).setTitle(R.string.info)
                        .setMessage(R.string.data_cable_permission_request)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(DataCable.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                    }

                }).create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the map on first use and stores each view looked up by id, so repeated lookups skip
     * findViewById. If a view is not found, the stored null makes the next call look it up again.
     */
    public View _$_findCachedViewById(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datacable);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_36px);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.control);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                toggleFtpServer();
            }
        });

        final Button btn2 = (Button) findViewById(R.id.open_on_pc);
        btn2.setOnClickListener((View.OnClickListener) OpenOnPcListener.INSTANCE);
        // Restores the button, address and hint from the service's flag, because the server can
        // keep running after this screen was closed.
        if (FTPServerService.Companion.isRunning()) {
            btn.setImageResource(R.drawable.ic_pause_white_36px);
            TextView tv = (TextView) findViewById(R.id.ftp_address);

            UdpConnection udpConnection = ConnectionMaintainService.Companion.getUdpNetwork();
            // If there is no UDP connection, string concatenation puts the text null where the
            // address would go.
            String shareUrl = "ftp://admin:admin@" +
                    (udpConnection != null ? udpConnection.getValidLocalIpAddress() : null) +
                    ":" + 28456;
            tv.setText(shareUrl);

            ((TextView) findViewById(R.id.hint)).setText(R.string.datacablehint_running);
            btn2.setVisibility(View.VISIBLE);
        } else {
            btn.setImageResource(R.drawable.ic_play_circle_outline_white_36px);
            TextView tv = (TextView) findViewById(R.id.ftp_address);
            tv.setText("");

            ((TextView) findViewById(R.id.hint)).setText(R.string.datacablehint);
            btn2.setVisibility(View.GONE);
        }

        // The storage line and bar appear only when storage is mounted. When media is removed, a
        // toast is shown and the control is disabled. In any other state, neither happens.
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            File path = Environment.getExternalStorageDirectory();
            String root_path = path.getPath();
            StatFs statFs = new StatFs(root_path);
            long blockSize = statFs.getBlockSizeLong();
            long totalBlocks = statFs.getBlockCountLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            // Used space is total minus available blocks. For example, 1,000,000 total and 400,000
            // available gives 600,000 used, so the bar shows 60 percent, since max and progress
            // are both counted in blocks.
            long usedBlocks = totalBlocks - availableBlocks;
            String[] totalFileSize = AppUtils.formatFileSize(totalBlocks * blockSize);
            String[] usedSpace = AppUtils.formatFileSize(usedBlocks * blockSize);
            TextView tv = (TextView) findViewById(R.id.storage_status);
            StringBuilder sb = new StringBuilder();
            // The text is the label, the used value and its unit, a slash, then the total value
            // and its unit, taken from the first two entries returned by formatFileSize.
            sb = sb.append(getText(R.string.storagedevice)
                    .toString()).append(usedSpace[0]);
            sb = sb.append(usedSpace[1]).append("/");
            sb = sb.append(totalFileSize[0]).append(totalFileSize[1]);
            tv.setText(sb.toString());
            ProgressBar pb = (ProgressBar) findViewById(R.id.storage_ratio);
            pb.setMax((int) totalBlocks);
            pb.setProgress((int) usedBlocks);
        } else if (Environment.MEDIA_REMOVED.equals(extStorageState)) {
            Toast.makeText(this, getText(R.string.sdcardunmounted), Toast.LENGTH_SHORT)
                    .show();
            btn.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the selected item has this fixed id, the activity finishes; the base handler still
        // runs in every case.
        if (item.getItemId() == 16908332) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // Only a first result equal to zero counts as granted; an empty result, such as a
            // cancelled request, is treated as a refusal.
            if (!(grantResults.length == 0) && grantResults[0] == 0) {
                toggleFtpServer();
            } else {
                Toast.makeText(this, R.string.data_cable_permission_request_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public final static class Companion {
        private Companion() {
        }

        /**
         * Sends nothing when there is no UDP connection. The address sent also carries the
         * external storage path, so the computer can open that folder directly.
         */
        public final void sendFtpAddressToPc() {
            UdpConnection udpConnection = ConnectionMaintainService.Companion.getUdpNetwork();
            if (udpConnection != null) {
                String myIP = udpConnection.getValidLocalIpAddress();
                File path = Environment.getExternalStorageDirectory();
                String bytes = "ftp://admin:admin@" + myIP + ":28456" + path.getAbsolutePath();
                try {
                    byte[] convertedBytes = AppUtils.toUtf16WithBom(bytes);
                    int dataLength = convertedBytes.length;
                    // command byte, 4-byte length, then the address
                    byte[] packet = new byte[dataLength + 5];
                    // Example: if the UTF-16 text is 40 bytes, the packet is 45 bytes: byte 0
                    // holds 25, bytes 1 to 4 hold 40 as written by AppUtils.writeInt, and bytes 5
                    // to 44 hold the text.
                    packet[0] = 25;
                    AppUtils.writeInt(dataLength, packet, 1);
                    System.arraycopy(convertedBytes, 0, packet, 5, dataLength);

                    udpConnection.write(packet);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
