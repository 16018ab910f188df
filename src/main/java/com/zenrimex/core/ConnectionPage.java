/*
 * Lets the user pick a host and connect to it over Wi-Fi (UDP) or Bluetooth. A background thread
 * scans for hosts with either UdpConnection.findServer or Bluetooth discovery, and posts UI
 * messages to pageHandler. Hosts found by the scan fill wifiHosts or btDevices, and DeviceAdapter
 * shows whichever list the isWifi flag selects. Tapping a row, or returning an IP from
 * CaptureActivity, runs ConnectionMaintainService.ConnectToServerTask with statusListener and
 * confirmListener; both of them report back through runOnUiThread. On result code 6 the page
 * returns RESULT_OK with an isWifi extra and finishes. The scanLock and scanFinished pair lets the
 * Bluetooth scan thread wait until the receiver or closeConnections ends the scan.
 */
package com.zenrimex.core;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrimex.network.BluetoothConnection;
import com.zenrimex.network.NetworkConnection.ServerConfirmListener;
import com.zenrimex.network.NetworkConnection.ServerInfoListener;
import com.zenrimex.network.NetworkConnection.ConnectionResultListener;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.qrcodescanner.CaptureActivity;
import com.zenrimex.ui.HintDialog;
import com.zenrimex.ui.IPEditor;
import com.zenrimex.ui.MessageBox;
import com.zenrimex.ui.ProgressDialog;
import com.zenrimex.ui.WeakRefHandler;
import com.zenrimex.util.AppUtils;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConnectionPage extends AppCompatActivity{
    /**
     * Message codes that pageHandler handles. The Wi-Fi scan path also sends the ENABLE_BT_*
     * codes, mapping findServer status 0 to ENABLE_BT_SUCCEEDED and status 3 to ENABLE_BT_REFUSED.
     */
    private static final int START_SCAN_UI = 4;
    private static final int STOP_SCAN_UI = 5;
    private static final int CONNECT_FAIL = 6;
    /**
     * Handled like CONNECT_FAIL, but without the failure snackbar.
     */
    private static final int RECONNECT_TIMEOUT = -1;
    private static final int ENABLE_BT_REFUSED = 0;
    private static final int ENABLE_BT_SUCCEEDED = 1;
    private static final int USER_CONFIRM_REFUSED = 2;
    private static final int ENABLE_BT_FAIL = 3;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 0;

    /**
     * Scan-time connections owned by this page. They are created on connectThread and torn down,
     * then set to null, by closeConnections. They are separate from the connections kept in
     * ConnectionStatusActivity.Companion for the actual connect.
     */
    private BluetoothConnection btConnection;
    private UdpConnection wifiConnection;
    /**
     * Selects the scan that startConnectThread runs, the list DeviceAdapter shows, and the isWifi
     * extra returned on success.
     */
    private boolean isWifi;


    /**
     * scanFinished is read and written only under scanLock. It is set to true by the
     * discovery-finished broadcast and by closeConnections, and reset to false before each new
     * scan thread starts.
     */
    private final Object scanLock = new Object();
    private boolean scanFinished = false;

    /**
     * Holds the page through WeakRefHandler, so a queued message does not keep a finished activity
     * alive. handleMessage returns early once the page is gone. The type parameter is never used:
     * the referent is always cast to ConnectionPage.
     */
    private static class PageHandler<E> extends WeakRefHandler<E> {
        PageHandler(E obj){
            super(obj);
        }
        public void handleMessage(Message msg) {
            ConnectionPage page = (ConnectionPage) getReferent();
            if(page == null)
                return;

            switch (msg.what) {
                case STOP_SCAN_UI:
                    Log.e("handleMessage", " STOP_SCAN_UI");
                    page.stopScanAnimation();
                    break;
                case START_SCAN_UI:
                    Log.e("handleMessage", " START_SCAN_UI");
                    // Tints the icon of the active mode with colorSpecial and the other icon with
                    // colorPrimaryDark.
                    if (page.isWifi){
                        ((ImageView) page.findViewById(R.id.wifi_mode)).setColorFilter(ContextCompat.getColor(page, R.color.colorSpecial));
                        ((ImageView) page.findViewById(R.id.bt_mode)).setColorFilter(ContextCompat.getColor(page, R.color.colorPrimaryDark));
                    }

                    else{
                        ((ImageView) page.findViewById(R.id.wifi_mode)).setColorFilter(ContextCompat.getColor(page, R.color.colorPrimaryDark));
                        ((ImageView) page.findViewById(R.id.bt_mode)).setColorFilter(ContextCompat.getColor(page, R.color.colorSpecial));
                    }
                    // A full refresh is needed because getItemCount and bindDevice switch lists
                    // with isWifi, so after a mode change every row may belong to a different
                    // list.
                    page.deviceAdapter.notifyDataSetChanged();
                    // Has no effect if the oval is already animating, so repeated START_SCAN_UI
                    // messages do not restart the spin.
                    page.startScanAnimation(page.isWifi);
                    break;
                case CONNECT_FAIL:
                    if (page.progressDialog!= null){
                        page.progressDialog.dismiss();
                        page.progressDialog = null;
                    }
                    // Ends any running scan after a failed connect, so the user has to tap a mode
                    // to scan again.
                    page.closeConnections();
                    page.showSnackbar(R.string.connect_failed, Snackbar.LENGTH_LONG);
                    break;
                case RECONNECT_TIMEOUT:
                    if (page.progressDialog!= null){
                        page.progressDialog.dismiss();
                        page.progressDialog = null;
                    }
                    page.closeConnections();
                    break;
                // Of these three codes only ENABLE_BT_FAIL shows anything; a refused or succeeded
                // status just falls through to break.
                case ENABLE_BT_REFUSED:
                case ENABLE_BT_SUCCEEDED:
                case ENABLE_BT_FAIL:
                    if (msg.what == ENABLE_BT_FAIL){
                        page.showSnackbar(R.string.bth_title_turnbthoninfo, Snackbar.LENGTH_LONG);
                    }
                    break;
                case USER_CONFIRM_REFUSED:
                    ((ConnectionPage) page).showSnackbar(R.string.confirm_refused, Snackbar.LENGTH_LONG);
                    break;
            }
        }
    }

    /**
     * Created once per activity and handed to every ProgressDialogBuilder, which is how those
     * dialogs can post messages back to this page.
     */
    private final PageHandler pageHandler = new PageHandler<>(this);

    /**
     * Bluetooth rows, appended by discoveryReceiver on the main thread.
     */
    private List<BluetoothDevice> btDevices = new ArrayList<>();
    private DeviceAdapter deviceAdapter;
    /**
     * Wi-Fi rows, changed only inside hostListener's runnable on the UI thread, and kept sorted by
     * the name comparator there.
     */
    private ArrayList<ServerInfo> wifiHosts = new ArrayList<>();
    private RecyclerView deviceList;
    /**
     * The current scan thread. isConnecting treats a live thread as a scan in progress, and
     * startConnectThread joins it before starting the next one.
     */
    private Thread connectThread = null;
    /**
     * Shared by the tap handlers, confirmListener and statusListener. Each new dialog replaces the
     * reference, so only the latest one can be dismissed through it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Kept so the password retry for result codes 7 and 8 sends the request to the same host
     * again.
     */
    private ServerInfo selectedHost = null;

    /**
     * Anchors the snackbar to the container view and gives it the custom background drawable.
     */
    private void showSnackbar(int resId, int duration){
        Snackbar snackbar = Snackbar.make(this.findViewById(R.id.container), resId, duration);
        snackbar.getView().setBackgroundResource(R.drawable.snackbar_bg);
        snackbar.show();
    }

    /**
     * Connects to a host known only by its IP address. It shows the progress dialog, stops the
     * scan, replaces ConnectionStatusActivity's shared Wi-Fi connection with a new UdpConnection,
     * and starts the task with no password. A SocketException from that constructor is only
     * printed.
     */
    private void connectToHost(ServerInfo hostInfo){
        progressDialog = new ProgressDialog.ProgressDialogBuilder(this, R.string.main_progressdlg_content, pageHandler).create(true);
        progressDialog.show();
        // Stops the scan first. The scan's UdpConnection is built with the same port number as the
        // one about to be created.
        closeConnections();
        try {
            if (ConnectionStatusActivity.Companion.getWifiConnection() != null) {
                ConnectionStatusActivity.Companion.getWifiConnection().close();
            }
            ConnectionStatusActivity.Companion.setWifiConnection(new UdpConnection(this, 28451));
            selectedHost = hostInfo;
            new ConnectionMaintainService.ConnectToServerTask().execute(ConnectionPage.this, ConnectionStatusActivity.Companion.getWifiConnection(), selectedHost,null, statusListener, confirmListener);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onStart for three actions: device found, discovery finished and adapter state
     * changed.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.e("ds", "ACTION_FOUND: " + device);
                // Skips devices already listed, since discovery can report the same device more
                // than once. BluetoothDevice equality compares hardware addresses.
                if (!btDevices.contains(device)){
                    btDevices.add(device);
                    deviceAdapter.notifyItemInserted(btDevices.size() - 1);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                // This message causes no UI change. The notify below wakes the scan thread waiting
                // in case 1, which then sends STOP_SCAN_UI.
                pageHandler.sendEmptyMessage(ENABLE_BT_SUCCEEDED);
                Log.e("BroadcastReceiver", BluetoothAdapter.ACTION_DISCOVERY_FINISHED + " stopAnimation");
                synchronized (scanLock){
                    scanFinished = true;
                    scanLock.notify();
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                // A broadcast missing the state extra is treated as STATE_OFF and shows the
                // turn-on request.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                Log.e("BroadcastReceiver", BluetoothAdapter.ACTION_STATE_CHANGED + state);
                if (state == BluetoothAdapter.STATE_OFF){
                    showSnackbar(R.string.bth_title_turnbthonrequest, Snackbar.LENGTH_LONG);
                }
                else if (state == BluetoothAdapter.STATE_ON && !isWifi){
                    // Once the user turns Bluetooth on in Bluetooth mode, the scan starts again,
                    // so it does not depend on the earlier attempt.
                    setConnectionMode(false, true);
                }
            }
        }
    };

    /**
     * Restarts scanning when the mode changes, when forceSetup is true, or when no scan thread is
     * alive. Example: in Wi-Fi mode with a scan still running, tapping Wi-Fi gives !true || false
     * || !true, which is false, so nothing happens. Tapping Bluetooth gives this.isWifi true, so
     * the scan restarts in Bluetooth mode.
     */
    private void setConnectionMode(boolean isWifi, boolean forceSetup){
        if (isWifi){
            if (!this.isWifi || forceSetup || !isConnecting()){
                // Closing comes first so the old scan can end: for Bluetooth it sets scanFinished
                // and notifies. startConnectThread then joins the old thread on this same thread.
                closeConnections();
                this.isWifi = true;
                startConnectThread();
            }
        }
        else{
            if (this.isWifi || forceSetup || !isConnecting()){
                closeConnections();
                this.isWifi = false;
                startConnectThread();
            }
        }
    }

    /**
     * Wi-Fi spins with clock_wise_anim and Bluetooth with clock_anim. Both animations are loaded,
     * but only one is started, and only when none is running.
     */
    private void startScanAnimation(boolean isWifi){
        View scanOval = this.findViewById(R.id.scan_oval);
        Animation clockAnim = AnimationUtils.loadAnimation(this, R.anim.clock_anim);
        Animation clockWiseAnim = AnimationUtils.loadAnimation(this, R.anim.clock_wise_anim);
        if (scanOval.getAnimation()==null)
            scanOval.startAnimation(isWifi ? clockWiseAnim : clockAnim);
    }

    /**
     * Clearing the animation also lets the next startScanAnimation call start a fresh spin,
     * because that call checks getAnimation for null.
     */
    private void stopScanAnimation(){
        findViewById(R.id.scan_oval).clearAnimation();
    }

    /**
     * Safe to call repeatedly, since each branch runs only while its field is non-null. The
     * Bluetooth branch also releases a scan thread that may be waiting on scanLock.
     */
    private void closeConnections(){
        if (wifiConnection != null){
            wifiConnection.stopSearch();
            wifiConnection.close();
            wifiConnection = null;
        }
        if (btConnection != null){
            btConnection.cancelDiscovery();
            btConnection.close();
            btConnection = null;
            // Without this notify, a scan thread waiting for discovery would block until a
            // discovery-finished broadcast arrived, and join in startConnectThread would block the
            // caller as well.
            synchronized (scanLock){
                scanFinished = true;
                scanLock.notify();
            }
        }
    }

    /**
     * True only while a scan thread exists and has not finished.
     */
    private boolean isConnecting(){
        return connectThread!=null && connectThread.isAlive();
    }

    /**
     * Saves the mode under connection_type_wifi so the next onCreate starts in it. It then waits
     * for the previous scan thread, clears the finished flag and starts a new thread. Callers set
     * isWifi and call closeConnections first.
     */
    private void startConnectThread(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("connection_type_wifi", isWifi);
        editor.apply();

       // join runs on the caller's thread, which is the UI thread in every caller here. The
       // earlier closeConnections call is what lets a waiting Bluetooth thread end, so this join
       // does not block the UI thread indefinitely.
       if (connectThread != null)
           try {
               connectThread.join();
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
        // The reset happens before the thread starts, so a true value left by an earlier close
        // cannot make the new thread's wait return at once.
        synchronized (scanLock){
            scanFinished = false;
        }
        connectThread = new Thread(){
            public void run(){
                // Sent first so the mode icons, list and animation switch before any results
                // arrive.
                pageHandler.sendEmptyMessage(START_SCAN_UI);
                if (isWifi)
                    try {
                        // Assigned on the scan thread; closeConnections later reads the field from
                        // the UI thread.
                        wifiConnection = new UdpConnection(ConnectionPage.this, 28451);
                        InetAddress localAddress = wifiConnection.getLocalAddress(false);
                        InetAddress broadcastAddress = localAddress != null ? wifiConnection.getBroadcastAddress(localAddress) : null;
                        // If there is no local address or no broadcast address, status becomes 3
                        // and no search is made. Otherwise findServer reports each host through
                        // hostListener.
                        int status = broadcastAddress != null ? wifiConnection.findServer(localAddress, broadcastAddress, hostListener) : 3;
                        // Status values other than 0 and 3 send no message. Either way the code
                        // continues to STOP_SCAN_UI.
                        switch (status){
                            case 0:
                                pageHandler.sendEmptyMessage(ENABLE_BT_SUCCEEDED);
                                break;
                            case 3:
                                pageHandler.sendEmptyMessage(ENABLE_BT_REFUSED);
                                break;
                        }

                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                else {
                    // The status drives what follows: 1 waits for the end of discovery, 2 reports
                    // failure, and any other value stops the animation straight away.
                    btConnection = new BluetoothConnection(ConnectionPage.this);
                    int status = btConnection.startDiscovery();
                    switch (status) {
                        // Status 1 means discovery has started. The thread then blocks until the
                        // discovery-finished broadcast or closeConnections calls notify, so
                        // STOP_SCAN_UI is not sent early. The scanFinished flag keeps a notify
                        // that comes before this wait from being missed.
                        case 1:
                            // wait until discovery finishes or the connection is closed
                            try {
                                synchronized (scanLock) {
                                    Log.e("handleMessage", " m_Lock.wait");
                                    while (!scanFinished)
                                        scanLock.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Shows the turn-Bluetooth-on snackbar via the handler.
                        case 2:
                            pageHandler.sendEmptyMessage(ENABLE_BT_FAIL);
                            break;
                    }
                }
                // Sent after either path ends, including after a caught SocketException or
                // InterruptedException, so the spin always stops.
                pageHandler.sendEmptyMessage(STOP_SCAN_UI);
            }
        };
        connectThread.start();
    }

    /**
     * findServer calls this, possibly off the UI thread. All list changes and adapter calls are
     * posted to the UI thread. A null host is ignored. A host whose address is already listed is
     * updated in place, and its row is refreshed only if its secure type or name changed. Any
     * other host is appended and the list is re-sorted.
     */
    private ServerInfoListener hostListener = new ServerInfoListener() {
        @Override
        public void onServerInfo(final ServerInfo host) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (host != null) {
                        for (int i = 0; i < wifiHosts.size(); ++i) {
                            if (wifiHosts.get(i).getAddress().equals(host.getAddress())) {
                                if (wifiHosts.get(i).getSecureType() != host.getSecureType() || !wifiHosts.get(i).getName().equals(host.getName())) {
                                    wifiHosts.get(i).setSecureType(host.getSecureType());
                                    wifiHosts.get(i).setName(host.getName());
                                    deviceAdapter.notifyItemChanged(i);
                                }
                                return;
                            }
                        }
                        wifiHosts.add(host);
                        // The list is sorted after the append, and the index the new host sorts
                        // to is announced.
                        Collections.sort(wifiHosts, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                ServerInfo lhs = (ServerInfo)obj1;
                                ServerInfo rhs = (ServerInfo)obj2;
                                int answer;
                                boolean bParseSrcRslt;
                                int nSrcIndex = 0;
                                int nSrc = 0;
                                // names starting with a number are compared numerically, others as text
                                if (lhs.getName().length() >= 2 && rhs.getName().length() >= 2)
                                {
                                    // Only the first two characters are examined, so "123 A" is
                                    // read as 12.
                                    String substrlhs = lhs.getName().substring(0, 2);
                                    String substrRhs = rhs.getName().substring(0, 2);
                                    try
                                    {
                                        nSrcIndex = Integer.parseInt(substrlhs);
                                        bParseSrcRslt = true;
                                    }
                                    catch (NumberFormatException ex1)
                                    {
                                        // Falls back to the first character. For "5A", "5A" fails
                                        // to parse and "5" gives 5; for "AB", both fail and text
                                        // order is used.
                                        try
                                        {
                                            String oneChar = substrlhs.substring(0, 1);
                                            nSrcIndex = Integer.parseInt(oneChar);
                                            bParseSrcRslt = true;
                                        }
                                        catch (NumberFormatException ex2)
                                        {
                                            bParseSrcRslt = false;
                                        }
                                    }
                                    // The right-hand name is parsed only when the left one parsed,
                                    // and the same two-step rule is applied to it.
                                    if (bParseSrcRslt)
                                    {
                                        bParseSrcRslt = true;
                                        try
                                        {
                                            nSrc = Integer.parseInt(substrRhs);
                                        }
                                        catch (NumberFormatException ex1)
                                        {
                                            try
                                            {
                                                String oneChar = substrRhs.substring(0, 1);
                                                nSrc = Integer.parseInt(oneChar);
                                            }
                                            catch (NumberFormatException ex2)
                                            {
                                                bParseSrcRslt = false;
                                            }
                                        }
                                    }

                                }
                                else
                                {
                                    // A name shorter than two characters on either side always
                                    // uses text comparison.
                                    nSrcIndex = 0;
                                    bParseSrcRslt = false;
                                }

                                if (!bParseSrcRslt)
                                {
                                    answer = (lhs.getName()).compareTo(rhs.getName());
                                }
                                else
                                {
                                    // The subtraction cannot overflow, because each side is at
                                    // most 99 and at least -9 (for a name starting "-9").
                                    answer = ((nSrcIndex - nSrc));
                                }
                                return answer;
                            }
                        });

                        deviceAdapter.notifyItemInserted(wifiHosts.indexOf(host));
                    }
                }
            });
        }
    };

    /**
     * ConnectToServerTask reports a result code and host. Codes 0 and 11 end in failure. 6 returns
     * success to the caller. 7 and 8 ask for a password. 12, 13 and 14 show a message. The task
     * continues after confirmation requests.
     */
    private ConnectionResultListener statusListener = new ConnectionResultListener() {
        @Override
        public void onResult(final byte cmd, final ServerInfo host) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While a confirmation is pending the confirm dialog stays open, so the user
                    // can still see that the server is waiting.
                    if(progressDialog != null && !confirmPending)
                        progressDialog.dismiss();
                    switch (cmd){
                        case 0:
                            confirmPending = false;
                            if (progressDialog!= null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // Code 0 does a full teardown: dialog cleared, scans stopped and a
                            // failure message shown.
                            closeConnections();
                            showSnackbar(R.string.connect_failed, Snackbar.LENGTH_LONG);
                            break;
                        case 6:
                            confirmPending = false;
                            if (progressDialog!= null){
                                progressDialog.dismiss();
                            }

                            Intent i = new Intent();
                            i.putExtra("isWifi", isWifi);

                            // Any connection already held by ConnectionMaintainService is closed
                            // and cleared before the result is returned.
                            if (ConnectionMaintainService.Companion.getCurrentConnection() != null) {
                                ConnectionMaintainService.Companion.getCurrentConnection().close();
                                ConnectionMaintainService.Companion.setCurrentConnection(null);
                            }

                            // setResult must come before finish for the result and its isWifi
                            // extra to reach the caller.
                            setResult(Activity.RESULT_OK, i);
                            finish();
                            // The event is logged under connection_type with the value wifi or
                            // bluetooth. Only the Wi-Fi branch also closes the scan connections
                            // here.
                            if (isWifi) {
                                closeConnections();
                                com.google.firebase.analytics.FirebaseAnalytics analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(ConnectionPage.this);
                                Bundle bundle = new Bundle();
                                bundle.putString("connection_name", "wifi");
                                analytics.logEvent("connection_type", bundle);
                            }else {
                                com.google.firebase.analytics.FirebaseAnalytics analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(ConnectionPage.this);
                                Bundle bundle = new Bundle();
                                bundle.putString("connection_name", "bluetooth");
                                analytics.logEvent("connection_type", bundle);
                            }
                            break;
                        case 12:
                            showSnackbar(R.string.CONNECTION_NIAL_REFUSECONNECT, Snackbar.LENGTH_LONG);
                            // Codes 12, 13 and 11 close only the scan-time Bluetooth connection,
                            // if one exists, and leave the field set.
                            if (btConnection != null)
                                btConnection.close();
                            break;
                        case 14:
                            showSnackbar(R.string.connect_failed, Snackbar.LENGTH_LONG);
                            break;
                        case 13:
                            showSnackbar(R.string.CONNECTION_PSWERROR, Snackbar.LENGTH_LONG);
                            if (btConnection != null)
                                btConnection.close();
                            break;
                        case 7:
                        case 8:
                            // The input starts empty. Code 7 also sets the title. OK reruns the
                            // task with ConnectionStatusActivity's Wi-Fi connection, selectedHost
                            // and the typed password, behind a new progress dialog; Cancel only
                            // closes the prompt.
                            final MessageBox.MessageBoxBuilder passwordDialog =
                                    new MessageBox.MessageBoxBuilder(ConnectionPage.this, R.string.CONNECTION_NIAL_REQUIERPSW,"", false);
                            if (cmd == 7)
                                passwordDialog.setTitle(getText(R.string.CONNECTION_REQUIERPSW).toString());
                            passwordDialog.setPositiveButton(R.string.update_dialog_positivebutton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        progressDialog = new ProgressDialog.ProgressDialogBuilder(ConnectionPage.this, R.string.main_progressdlg_content, pageHandler).create(true);
                                        progressDialog.show();
                                        new ConnectionMaintainService.ConnectToServerTask().execute(ConnectionPage.this, ConnectionStatusActivity.Companion.getWifiConnection(), selectedHost, passwordDialog.getInputText(), statusListener, confirmListener);
                                    }
                                });
                            passwordDialog.setNegativeButton(R.string.update_dialog_negativebutton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                            passwordDialog.create().show();
                            break;
                        case 11:
                            // Clearing the flag lets a later onConfirm show its dialog again.
                            confirmPending = false;
                            if (progressDialog!= null){
                                progressDialog.dismiss();
                            }
                            showSnackbar(R.string.CONNECTION_REFUSECONNECT, Snackbar.LENGTH_LONG);
                            if (btConnection != null)
                                btConnection.close();
                            break;
                    }
                }
            });
        }
    };

    /**
     * While true, statusListener does not dismiss progressDialog on arrival, and onConfirm ignores
     * further calls.
     */
    private boolean confirmPending = false;
    private ServerConfirmListener confirmListener = new ServerConfirmListener() {
        @Override
        public void onConfirm(final byte confirmCmd) {
            // At most one confirmation dialog is shown until status 0, 6 or 11 clears the flag. The
            // flag is set right away on the calling thread, not in the posted runnable, so a
            // second call before that runnable runs is still ignored.
            if (!confirmPending) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.ProgressDialogBuilder builder;
                        // Confirm code 9 selects the CONNECTION_NEEDCONFIRM text; any other code
                        // selects CONNECTION_NIAL_NEEDCONFIRM.
                        if (confirmCmd == 9)
                            builder = new ProgressDialog.ProgressDialogBuilder(ConnectionPage.this, R.string.CONNECTION_NEEDCONFIRM, pageHandler);
                        else
                            builder = new ProgressDialog.ProgressDialogBuilder(ConnectionPage.this, R.string.CONNECTION_NIAL_NEEDCONFIRM, pageHandler);

                        // This replaces the field without dismissing the dialog it held before.
                        progressDialog = builder.create(true);
                        progressDialog.show();
                    }
                });
                confirmPending = true;
            }
        }
    };

    /**
     * Returns true only if coarse location is already granted. Otherwise it asks for it, directly
     * or after a rationale dialog, and returns false. The answer arrives in
     * onRequestPermissionsResult, which then switches to Bluetooth mode.
     */
    private boolean checkLocationPermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // Show an explanation to the user; the permission is requested
                // once the user confirms the dialog.
                new AlertDialog.Builder(this).setTitle(R.string.info).setMessage(R.string.location_permission_request)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ConnectionPage.this,
                                        new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION },
                                        PERMISSION_REQUEST_LOCATION);
                            }
                        })
                        .create().show();
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION },
                        PERMISSION_REQUEST_LOCATION);

            }
            return false;
        }
        return true;
    }

    /**
     * Only resultCode is checked, so any activity that returns RESULT_OK is handled here; the
     * request code is not compared. The data is expected to carry host_ip.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode){
            case Activity.RESULT_OK:
                // Switches to Wi-Fi first, which also starts a Wi-Fi scan, since the IP connect
                // uses UDP. connectToHost then stops that scan again.
                if (isWifi == false)
                    setConnectionMode(true, false);
                String ip = data.getExtras().getString("host_ip");
                // A valid IP is wrapped in a ServerInfo with an empty name and 0 as its last
                // argument.
                if (IPEditor.isValidIp(ip))
                    connectToHost(new ServerInfo("", ip,0));
                else
                    showSnackbar(R.string.main_iperror, Snackbar.LENGTH_SHORT);
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connectionpage);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        TextView deviceName = (TextView) findViewById(R.id.device_name);
        // The name shown is mydevice_name, defaulting to the device model.
        deviceName.setText(pref.getString("mydevice_name", android.os.Build.MODEL));
        deviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ConnectionPage.this);
                final MessageBox.MessageBoxBuilder renameDialog = new MessageBox.MessageBoxBuilder(ConnectionPage.this, R.string.mc_rename,
                    pref.getString("mydevice_name", android.os.Build.MODEL), false);
                renameDialog.setPositiveButton(R.string.update_dialog_positivebutton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ConnectionPage.this);
                            SharedPreferences.Editor editor = pref.edit();
                            // apply updates the in-memory preferences at once, so the read just
                            // below already sees the new name.
                            editor.putString("mydevice_name", renameDialog.getInputText());
                            editor.apply();
                            ((TextView) findViewById(R.id.device_name)).setText(pref.getString("mydevice_name", android.os.Build.MODEL));
                            dialog.dismiss();
                        }
                    });
                renameDialog.setNegativeButton(R.string.update_dialog_negativebutton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                renameDialog.create().show();
            }
        });

        findViewById(R.id.wifi_mode).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConnectionMode(true, false);
            }
        });
        findViewById(R.id.bt_mode).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an adapter Bluetooth cannot be used. Otherwise the mode switches only
                // once coarse location is granted, which Bluetooth discovery needs on Android 6
                // and later.
                if (BluetoothAdapter.getDefaultAdapter() == null) {
                    showSnackbar(R.string.bluetooth_unavailable, Snackbar.LENGTH_LONG);
                }
                else if (checkLocationPermission())
                    setConnectionMode(false, false);
            }
        });

        findViewById(R.id.manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0; the result is handled in onActivityResult.
                startActivityForResult(new Intent(ConnectionPage.this, CaptureActivity.class), 0);
            }
        });
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConnectionPage.this, AboutActivity.class));
            }
        });


        deviceList = (RecyclerView) this.findViewById(R.id.found_devices);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        deviceList.setLayoutManager(linearLayoutManager);
        deviceList.setItemAnimator(new DefaultItemAnimator());
        deviceAdapter = new DeviceAdapter();
        deviceList.setAdapter(deviceAdapter);

        View scanOval = findViewById(R.id.scan_oval);
        // translationZ exists only from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            scanOval.setTranslationZ(AppUtils.dpToPx(this, 10));

        // Defaults to Wi-Fi. The two checks below also force Wi-Fi when there is no Bluetooth
        // adapter or no location permission, so startup never prompts for permission.
        isWifi = pref.getBoolean("connection_type_wifi", true);

        if (!isWifi && BluetoothAdapter.getDefaultAdapter() == null){
            isWifi = true;
        }

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            isWifi = true;

        // forceSetup is true because isWifi already equals the requested mode, and without it the
        // first scan would only start when no thread exists.
        setConnectionMode(isWifi, true);

        // The hint is shown on every launch until the user accepts it with the confirm box
        // checked.
        boolean hintConfirmed = pref.getBoolean(NEED_UPDATE_HOST_HINT_CONFIRMED, false);
        if (!hintConfirmed) {
            HintDialog.Builder waringDialog = new HintDialog.Builder(this, getString(R.string.update_dialog_title), getString(R.string.update_host_hint));
            waringDialog.setPositiveButton(getString(R.string.update_dialog_positivebutton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 1: the "confirmed" box was checked
                        if (which == 1){
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ConnectionPage.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(NEED_UPDATE_HOST_HINT_CONFIRMED, true);
                            editor.apply();
                        }
                        dialog.dismiss();
                    }
                });
            waringDialog.createDialog().show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled. A grant switches straight to Bluetooth mode; a
        // denial or cancelled request shows a message and keeps the current mode.
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setConnectionMode(false, false);

                } else {
                    showSnackbar(R.string.location_permission_request_failed, Snackbar.LENGTH_LONG);
                }
                return;
            }
        }
    }

    protected void onStart() {
        // The same receiver is registered with three separate filters; the single
        // unregisterReceiver call in onStop removes all three.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(discoveryReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);

        super.onStart();
    }

    /**
     * Scans are paused but the connections are not closed, so a later setConnectionMode still goes
     * through closeConnections.
     */
    protected void onStop() {
        if (wifiConnection != null)
            wifiConnection.stopSearch();
        if (btConnection != null)
            btConnection.cancelDiscovery();

        unregisterReceiver(discoveryReceiver);
        super.onStop();
    }


    /**
     * One adapter for both lists. getItemCount and bindDevice read isWifi on each call, so the
     * list must be fully refreshed whenever the mode changes. The adapter is also the click
     * listener for every row.
     */
    class DeviceAdapter extends  RecyclerView.Adapter implements View.OnClickListener{

        private int selectedPosition = RecyclerView.NO_POSITION;

        @Override
        public int getItemCount() {
            // The count is read from wifiHosts in Wi-Fi mode and from btDevices otherwise.
            int itemCount = isWifi ? wifiHosts.size() : btDevices.size();
            Log.e("ds", "getItemCount = " + itemCount);
            return itemCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createDeviceHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDevice((DeviceViewHolder)holder, position);
        }

        public void bindDevice(DeviceViewHolder holder, int position) {
            // The holder's current adapter position is used rather than the position argument.
            int deviceIndex = holder.getAdapterPosition();
            Log.e("ds", "onBindViewHolder = " + deviceIndex);
            holder.iconImage.setImageResource(R.drawable.windows);
            if (isWifi == false) {
                holder.nameText.setText(btDevices.get(deviceIndex).getName());
                holder.addressText.setText(btDevices.get(deviceIndex).getAddress());
                holder.statusImage.setImageResource(R.drawable.security_lock);
            }
            else {
                holder.nameText.setText(wifiHosts.get(deviceIndex).getName());
                holder.addressText.setText(wifiHosts.get(deviceIndex).getAddress());
                // Secure type 0 shows no icon, 3 shows the block icon, and any other value shows
                // the lock. Bluetooth rows always show the lock.
                if (wifiHosts.get(deviceIndex).getSecureType() == 0)
                    holder.statusImage.setImageDrawable(null);
                else if (wifiHosts.get(deviceIndex).getSecureType() == 3)
                    holder.statusImage.setImageResource(R.drawable.security_block);
                else
                    holder.statusImage.setImageResource(R.drawable.security_lock);

            }
        }

        public DeviceViewHolder createDeviceHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cp_availabedevices, parent, false);

            // Each row shares this adapter as its listener, so onClick must map the view back to a
            // list index.
            v.setOnClickListener(this);

            return new DeviceViewHolder(v);
        }

        /**
         * Finds the clicked row's index, shows progress and stops scanning. In Wi-Fi mode it does
         * the same as connectToHost with the chosen ServerInfo. In Bluetooth mode it replaces
         * ConnectionStatusActivity's Bluetooth connection and passes the BluetoothDevice to the
         * task.
         */
        public void onClick(View v) {
            int deviceIndex = deviceList.getChildAdapterPosition(v);
            progressDialog = new ProgressDialog.ProgressDialogBuilder(ConnectionPage.this, R.string.main_progressdlg_content, pageHandler).create(true);
            progressDialog.show();
            closeConnections();
            if (isWifi){
                try {
                    if (ConnectionStatusActivity.Companion.getWifiConnection() != null){
                        ConnectionStatusActivity.Companion.getWifiConnection().close();
                    }
                    ConnectionStatusActivity.Companion.setWifiConnection(new UdpConnection(ConnectionPage.this, 28451));
                    selectedHost = wifiHosts.get(deviceIndex);
                    new ConnectionMaintainService.ConnectToServerTask().execute(ConnectionPage.this, ConnectionStatusActivity.Companion.getWifiConnection(), selectedHost, null, statusListener, confirmListener);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            else {
                if (ConnectionStatusActivity.Companion.getBluetoothConnection() !=  null)
                    ConnectionStatusActivity.Companion.getBluetoothConnection().close();
                ConnectionStatusActivity.Companion.setBluetoothConnection(new BluetoothConnection(ConnectionPage.this));
                new ConnectionMaintainService.ConnectToServerTask().execute(ConnectionPage.this, ConnectionStatusActivity.Companion.getBluetoothConnection(), btDevices.get(deviceIndex), null, statusListener, confirmListener);
            }

        }

        /**
         * Caches the four views of a cp_availabedevices row so bindDevice avoids repeated lookups.
         */
        class DeviceViewHolder extends RecyclerView.ViewHolder{
            ImageView iconImage;
            TextView nameText;
            TextView addressText;
            ImageView statusImage;
            DeviceViewHolder(View v) {
                super(v);
                iconImage = (ImageView) v.findViewById(R.id.img);
                nameText = (TextView) v.findViewById(R.id.name);
                addressText = (TextView) v.findViewById(R.id.address);
                statusImage = (ImageView) v.findViewById(R.id.status_img);
            }
        }
    }

    /**
     * Preference key set once the update-host hint has been confirmed.
     */
    private static final String NEED_UPDATE_HOST_HINT_CONFIRMED = "NEED_UPDATE_HOST_HINT_CONFIRMED";
}
