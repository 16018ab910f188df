/*
 * Lets the user pick Wi-Fi or Bluetooth, scan for hosts on a background thread, list them and
 * connect; on success it opens MainActivity and finishes. scanHost runs m_scanthread, which posts
 * START_SCAN_UI and STOP_SCAN_UI to the handler so views change only there. Wi-Fi hosts arrive as
 * local broadcasts in UpdateHostReceiver, which merges them into the static
 * ConnectionMaintainService.m_hostList. Bluetooth devices arrive as system broadcasts into
 * m_libthdevices, and the adapter shows whichever list m_bwifi selects. Connecting builds a fresh
 * transport in a ConnectionMaintainService static field and runs a ConnectThread. m_Lock and
 * m_bDiscoveryDone let the scan thread wait for Bluetooth discovery to end.
 */
package com.zenrimex.vipportable;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.ui.IPEditor;
import com.zenrimex.ui.MoActivity;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The transport objects live in static fields of ConnectionMaintainService, so this activity and
 * that service share them; every path that creates one calls cleanUpNetwork first so the old one
 * is stopped and released.
 */
public class ConnectionPage extends MoActivity {

    /**
     * Handler codes defined here; the handler also accepts the bare codes -1 and 0 to 3, posted by
     * this class or by the ProgressDlg that is given the handler.
     */
    private static final int START_SCAN_UI = 4;
    private static final int STOP_SCAN_UI = 5;
    private static final int CONNECT_FAILED = 6;

    /**
     * Guards m_bDiscoveryDone. The flag stays true once set, so a notify sent before the scan
     * thread reaches wait() is not lost: the waiting loop sees the flag and never blocks.
     */
    private final Object m_Lock = new Object();
    private boolean m_bDiscoveryDone = false;

    /**
     * Runs UI work for the background threads, which post message codes here instead of touching
     * views themselves.
     */
    static class MyHandler<E> extends HandlerEx<E> {
        public MyHandler(E e) {
            super(e);
        }

        @Override
        public void handleMessage(Message msg) {
            // If getReference yields null the message is dropped, so no case below has to check
            // for a missing page.
            final ConnectionPage connectionPage = (ConnectionPage) getReference();
            if (connectionPage == null)
                return;

            switch (msg.what) {
                // Codes 0 and 1 are accepted and ignored; only code 3 shows the hint to turn
                // Bluetooth on.
                case 1:
                case 0:
                case 3:
                    if (msg.what == 3)
                        Toast.makeText(connectionPage, connectionPage.getText(R.string.bth_title_turnbthoninfo), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(connectionPage, connectionPage.getText(R.string.confirm_refused), Toast.LENGTH_LONG).show();
                    break;
                // Shows the selected mode before a scan: Wi-Fi rotates the selection background
                // back to 0 degrees, Bluetooth turns it to 90. Both icons are tinted and the
                // centre icon is swapped. The list is refreshed because getCount reads a different
                // list once m_bwifi changes.
                case START_SCAN_UI: {
                    Log.e("handleMessage", " START_SCAN_UI");
                    if (connectionPage.m_bwifi) {
                        connectionPage.rotateSelectBg(false);
                        ((ImageView) connectionPage.findViewById(R.id.wifi)).setColorFilter(ContextCompat.getColor(connectionPage, R.color.colorAccent));
                        ((ImageView) connectionPage.findViewById(R.id.bluetooth)).setColorFilter(ContextCompat.getColor(connectionPage, R.color.colorAccent));
                        ((ImageView) connectionPage.findViewById(R.id.connection_icon)).setImageResource(R.drawable.ic_action_network_wifi);
                        connectionPage.m_availabedevicesadapter.notifyDataSetChanged();
                    } else {
                        connectionPage.rotateSelectBg(true);
                        ((ImageView) connectionPage.findViewById(R.id.wifi)).setColorFilter(ContextCompat.getColor(connectionPage, R.color.colorAccent));
                        ((ImageView) connectionPage.findViewById(R.id.bluetooth)).setColorFilter(ContextCompat.getColor(connectionPage, R.color.colorAccent));
                        ((ImageView) connectionPage.findViewById(R.id.connection_icon)).setImageResource(R.drawable.ic_bluetooth_white_24dp);
                        connectionPage.m_availabedevicesadapter.notifyDataSetChanged();
                    }

                    CustomizedScanLayout customizedLayout = (CustomizedScanLayout) connectionPage.findViewById(R.id.scan_circle_content);
                    customizedLayout.startAnimation();
                }
                break;
                // Every scan thread run ends with this code, including the path where the Wi-Fi
                // transport cannot be created, so the animation is always stopped.
                case STOP_SCAN_UI: {
                    Log.e("handleMessage", " STOP_SCAN_UI");
                    CustomizedScanLayout customizedLayout = (CustomizedScanLayout) connectionPage.findViewById(R.id.scan_circle_content);
                    customizedLayout.stopAnimation();
                }

                break;
                // Nulling m_progdlg after dismiss keeps UpdateHostReceiver from dismissing the
                // same dialog again; the transports are torn down so a new scan or connect starts
                // fresh.
                case CONNECT_FAILED:
                    if (connectionPage.m_progdlg != null) {
                        connectionPage.m_progdlg.dismiss();
                        connectionPage.m_progdlg = null;
                    }

                    connectionPage.cleanUpNetwork();

                    Toast.makeText(connectionPage, connectionPage.getText(R.string.connect_failed), Toast.LENGTH_LONG).show();
                    break;
                // Same teardown as CONNECT_FAILED but with no toast.
                case -1:
                    if (connectionPage.m_progdlg != null) {
                        connectionPage.m_progdlg.dismiss();
                        connectionPage.m_progdlg = null;
                    }

                    connectionPage.cleanUpNetwork();
                    break;
            }
        }
    }

    /**
     * Built with this page so handleMessage can get it back through getReference.
     */
    private final MyHandler handler = new MyHandler(this);
    /**
     * True selects Wi-Fi, false Bluetooth. It is restored from preferences in onCreate (default
     * true), stored again by scanHost, and read at run time by the adapter, the connect paths and
     * the scan thread.
     */
    public boolean m_bwifi;

    /**
     * Last touch point on the outer circle; the touch listener stores it so the click listener,
     * which gets no coordinates, can tell which part was tapped.
     */
    float outterCircleX = 0;
    float outterCircleY = 0;
    /**
     * Set false when an open connection already exists; the page then goes straight to
     * MainActivity and the layout and listeners are never set up.
     */
    boolean needCreate = true;
    /**
     * Created anew in each onStart and unregistered in onStop.
     */
    UpdateHostReceiver m_uhreceiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A running service with a usable connection skips this page. A running service without
        // one is stopped, and the page is built as usual.
        if (HelperClass.IsServiceRunning(this, ConnectionMaintainService.class.getName())) {
            if (ConnectionMaintainService.isConnectionAvailable()){
                needCreate = false;
                StartMainActivity();
            }
            else {
                Intent it = new Intent(this, ConnectionMaintainService.class);
                stopService(it);
            }
        }

        if (needCreate) {
            // A new empty host list, so hosts found on an earlier visit are not shown.
            ConnectionMaintainService.m_hostList = new ArrayList<>();
            final SharedPreferences spref = getPreferences(MODE_PRIVATE);

            setContentView(R.layout.connectionpage);

            CustomizedScanLayout customizedLayout = (CustomizedScanLayout) findViewById(R.id.scan_circle_content);
            customizedLayout.setConnectionPage(this);
            final View scan_outter = findViewById(R.id.scan_circle_outter);
            // Returns false so the event goes on and the click listener still fires, with the
            // coordinates already stored.
            scan_outter.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    outterCircleX = event.getX();
                    outterCircleY = event.getY();
                    return false;
                }
            });
            scan_outter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Integer halves of the view split it: top-left switches to Wi-Fi, top-right
                    // to Bluetooth, the bottom half renames this device. On a 400x400 view a tap
                    // at (100, 50) gives 50 < 200 and 100 < 200, so Wi-Fi.
                    if (outterCircleY < v.getHeight() / 2) {
                        if (outterCircleX < v.getWidth() / 2) {
                            switchToWifiMode(true, false);
                        } else {
                            switchToWifiMode(false, false);
                        }

                    } else {
                        SharedPreferences spref = getPreferences(MODE_PRIVATE);
                        // The dialog is prefilled with the stored name, or the device model if
                        // none was saved; ConnectThread sends this same stored value to the host.
                        final MessageBoxEx.Builder customBuilder = new MessageBoxEx.Builder(ConnectionPage.this, R.string.mc_rename, spref.getString("mydevice_name", Build.MODEL), false);
                        customBuilder.setPositiveButton(R.string.update_dialog_positivebutton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences spref = getPreferences(MODE_PRIVATE);
                                        SharedPreferences.Editor editor = spref.edit();
                                        editor.putString("mydevice_name", customBuilder.GetInputString());
                                        editor.apply();

                                        // After saving the name, the page is handed to the scan
                                        // layout again, as in onCreate.
                                        CustomizedScanLayout customizedLayout = (CustomizedScanLayout) findViewById(R.id.scan_circle_content);
                                        customizedLayout.setConnectionPage(ConnectionPage.this);
                                        dialog.dismiss();

                                    }
                                });

                        customBuilder.setNegativeButton(R.string.update_dialog_negativebutton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        customBuilder.createMessageBox().show();
                    }
                }
            });

            findViewById(R.id.manual).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialog for typing a host address by hand when the scan does not find it.
                    final Dialog dialog = new Dialog(ConnectionPage.this, R.style.AppTheme_Dialog);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View rootView = inflater.inflate(R.layout.input_ip_dialog, null);
                    final IPEditor ipEditText = (IPEditor)rootView.findViewById(R.id.ip_edit);
                    ipEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            Log.e("input_ip_dialog", "onFocusChange: "+hasFocus);
                            if (hasFocus) {
                                // Forces the soft keyboard to show as soon as the address field
                                // gets focus.
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                    rootView.findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a valid IPv4 text connects. The HostInfo gets an empty name and
                            // 0 as its third argument, and the dialog closes only after
                            // connectToHost has been called.
                            if (ipEditText.isIpv4Text())
                            {
                                connectToHost(new HostInfo("", ipEditText.getIpText(), (byte)0));
                                dialog.dismiss();
                            } else {
                                Toast.makeText(ConnectionPage.this, R.string.main_iperror, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(rootView);
                    dialog.show();
                }
            });

            findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ConnectionPage.this, AboutActivity.class));
                }
            });

            // Restores the mode used last time; the first scan is not started here.
            m_bwifi = spref.getBoolean("connection_type_wifi", true);

            ListView lv = (ListView) findViewById(R.id.found_devices);
            // arg2 is the row position, which indexes m_hostList in Wi-Fi mode or m_libthdevices
            // in Bluetooth mode, the same list getCount reads, so the row shown is the one
            // connected.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    ProgressDlg.Builder customBuilder = new ProgressDlg.Builder(ConnectionPage.this, R.string.main_progressdlg_content, handler);
                    m_progdlg = customBuilder.createDialog(true);
                    m_progdlg.show();

                    // Stops any scan and frees the old transport before a new one is built in the
                    // same static field.
                    cleanUpNetwork();

                    if (m_bwifi) {
                        try {
                            // Every Wi-Fi transport in this class is built on the same port; if
                            // creating the socket fails, CONNECT_FAILED closes the progress dialog
                            // shown above.
                            ConnectionMaintainService.m_wifi_udp = new WifiNetwork_UDP(ConnectionPage.this, 28451);
                        } catch (SocketException | UnknownHostException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(CONNECT_FAILED);
                            return;
                        }
                        // Kept so the success and password-retry steps in UpdateHostReceiver know
                        // which host was chosen.
                        m_curconnhost = ConnectionMaintainService.m_hostList.get(arg2);
                    } else {
                        ConnectionMaintainService.m_bth = new BTHNetwork(ConnectionPage.this);
                    }

                    if (m_bwifi)
                        new ConnectThread(m_curconnhost, null).start();
                    else
                        new ConnectThread(m_libthdevices.get(arg2), null).start();
                }
            });

            // The adapter holds no data of its own; it reads the shared lists on each call.
            m_availabedevicesadapter = new AvailableDevicesAdapter(this);
            lv.setAdapter(m_availabedevicesadapter);
        }
    }

    /**
     * Changing mode always stops the old transport and rescans. Tapping the current mode rescans
     * only if isForce is set or no scan is running. Example: in Wi-Fi mode with a scan alive,
     * switchToWifiMode(true, false) gives !true || (false || false) = false, so nothing happens.
     */
    void switchToWifiMode(boolean isWifi, boolean isForce) {
        if (isWifi) {
            if (!m_bwifi || (isForce || !isScanning())) {
                cleanUpNetwork();
                m_bwifi = true;
                scanHost();
            }
        } else {
            if (m_bwifi || (isForce || !isScanning())) {
                cleanUpNetwork();
                m_bwifi = false;
                scanHost();
            }
        }
    }

    /**
     * Stops and releases both transports and clears their static fields. For Bluetooth it also
     * marks discovery done and notifies, so a scan thread waiting on m_Lock wakes, posts
     * STOP_SCAN_UI and ends.
     */
    void cleanUpNetwork() {
        if (ConnectionMaintainService.m_wifi_udp != null) {
            ConnectionMaintainService.m_wifi_udp.StopScan();
            ConnectionMaintainService.m_wifi_udp.CleanUp();
            ConnectionMaintainService.m_wifi_udp = null;
        }

        if (ConnectionMaintainService.m_bth != null) {
            ConnectionMaintainService.m_bth.stopScan();
            ConnectionMaintainService.m_bth.CleanUp();
            ConnectionMaintainService.m_bth = null;
            synchronized (m_Lock) {
                m_bDiscoveryDone = true;
                m_Lock.notify();
            }
        }
    }

    /**
     * The pivot is the circle's centre in the background view's own coordinates, so the view's
     * left and top are subtracted. Example: a 300-pixel circle with the view's left at 20 gives
     * pivotX = 150 - 20 = 130.
     */
    void rotateSelectBg(boolean bClockwise) {
        View scanCircle = findViewById(R.id.scan_circle_outline);
        int width = scanCircle.getWidth();
        int height = scanCircle.getHeight();
        final View bg = findViewById(R.id.connection_selected_bg);
        int left = bg.getLeft();
        int top = bg.getTop();
        bg.setPivotX(width / 2 - left);
        bg.setPivotY(height / 2 - top);

        boolean needAnim = false;
        float curRotation = bg.getRotation();//获取当前角度

        ValueAnimator rotate = null;

        if (bClockwise) {
            // Animates only if the view is not already at the target angle; the end value of the
            // animator is exactly 90 or 0, so the comparison holds after a finished run.
            if (curRotation != 90.0f) {
                rotate = ValueAnimator.ofFloat(0.0f, 90.0f);
                needAnim = true;
            }
        } else {
            if (curRotation != 0.0f) {
                rotate = ValueAnimator.ofFloat(90f, 0.0f);
                needAnim = true;
            }
        }
        if (needAnim) {
            rotate.setInterpolator(new AccelerateInterpolator());
            rotate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    bg.setRotation((float) animation.getAnimatedValue());
                }
            });
            rotate.start();
        }
    }

    /**
     * Same steps as a list-row click but for a given host. In Bluetooth mode it only creates the
     * transport; a thread is started only for Wi-Fi.
     */
    void connectToHost(HostInfo hostInfo) {
        m_progdlg = (new ProgressDlg.Builder(this, R.string.main_progressdlg_content, handler)).createDialog(true);
        m_progdlg.show();

        cleanUpNetwork();

        if (m_bwifi) {
            try {
                ConnectionMaintainService.m_wifi_udp = new WifiNetwork_UDP(this, 28451);
            } catch (SocketException | UnknownHostException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(CONNECT_FAILED);
                return;
            }
            m_curconnhost = hostInfo;
        } else {
            ConnectionMaintainService.m_bth = new BTHNetwork(this);
        }

        if (m_bwifi)
            new ConnectThread(m_curconnhost, null).start();
    }

    /**
     * True only while the last scan thread is still running; false before any scan.
     */
    boolean isScanning() {
        return m_scanthread != null && m_scanthread.isAlive();
    }

    /**
     * Stores the mode, so the next onCreate restores it, then waits for the previous scan thread
     * to end before starting another. That join runs on the caller's thread; through
     * switchToWifiMode, cleanUpNetwork has already released a waiting Bluetooth scan, so the join
     * can return.
     */
    void scanHost() {
        SharedPreferences spref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = spref.edit();
        editor.putBoolean("connection_type_wifi", m_bwifi);
        editor.apply();

        if (m_scanthread != null) {
            try {
                m_scanthread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        m_scanthread = new Thread() {
            @Override
            public void run() {

                // Posted first so the mode and animation show before the transport is built.
                handler.sendEmptyMessage(START_SCAN_UI);

                if (m_bwifi) {
                    try {
                        ConnectionMaintainService.m_wifi_udp = new WifiNetwork_UDP(ConnectionPage.this, 28451);
                    } catch (SocketException | UnknownHostException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(STOP_SCAN_UI);
                        return;
                    }
                    // Hosts found are delivered through the UpdateHost broadcast, not through this
                    // return; result 3 is posted as code 0 and 0 as code 1, and the handler takes
                    // no action on either.
                    switch (ConnectionMaintainService.m_wifi_udp.FindHost(ConnectionPage.this)) {
                        case 3:
                            handler.sendEmptyMessage(0);
                            break;
                        case 0:
                            handler.sendEmptyMessage(1);
                            break;
                    }
                } else {

                    // The flag is cleared before FindHost, so a true left by an earlier scan or
                    // cleanup does not skip the wait.
                    ConnectionMaintainService.m_bth = new BTHNetwork(ConnectionPage.this);
                    synchronized (m_Lock) {
                        m_bDiscoveryDone = false;
                    }
                    switch (ConnectionMaintainService.m_bth.FindHost(ConnectionPage.this)) {
                        case 1:
                            // Block until Bluetooth discovery finishes or the network is cleaned up
                            try {
                                synchronized (m_Lock) {
                                    Log.e("handleMessage", " m_Lock.wait");
                                    // The loop re-checks the flag after each wake, so only
                                    // discovery finishing, cleanUpNetwork or onStop ends the wait.
                                    while (!m_bDiscoveryDone)
                                        m_Lock.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            handler.sendEmptyMessage(3);
                            break;
                    }
                }

                // Reached on every path except the early return, which posts the same code itself.
                handler.sendEmptyMessage(STOP_SCAN_UI);
            }
        };

        m_scanthread.start();
    }

    /**
     * The last scan thread started; scanHost joins it before replacing it.
     */
    private Thread m_scanthread = null;

    @Override
    protected void onStart() {
        // Host and status updates come in by local broadcast, registered here and removed in
        // onStop.
        m_uhreceiver = new UpdateHostReceiver(this);
        m_uhreceiver.RegisterAction("com.zenrimex.UpdateHost");

        // One receiver instance is registered three times, once per action; unregisterReceiver in
        // onStop removes all its filters at once.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(m_bt_event_recv, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(m_bt_event_recv, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(m_bt_event_recv, filter);
        super.onStart();

    }

    @Override
    protected void onStop() {
        // Scans are stopped but the transports are kept. Setting the flag and notifying frees a
        // scan thread waiting for Bluetooth discovery, so it can finish while the page is hidden.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_uhreceiver);

        if (ConnectionMaintainService.m_wifi_udp != null)
            ConnectionMaintainService.m_wifi_udp.StopScan();

        if (ConnectionMaintainService.m_bth != null)
            ConnectionMaintainService.m_bth.stopScan();
        synchronized (m_Lock) {
            m_bDiscoveryDone = true;
            m_Lock.notify();
        }

        unregisterReceiver(m_bt_event_recv);
        super.onStop();
    }

    /**
     * Bluetooth devices found by discovery, in the order found; the adapter and the row click
     * index it by position.
     */
    private List<BluetoothDevice> m_libthdevices = new ArrayList<>();
    private BroadcastReceiver m_bt_event_recv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BluetoothDevice equality is by hardware address, so a device reported twice
                // during discovery gets one row.
                if (!m_libthdevices.contains(device)) {
                    m_libthdevices.add(device);
                    m_availabedevicesadapter.notifyDataSetChanged();
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Code 1 is ignored by the handler; the part that matters is releasing the scan
                // thread waiting on m_Lock, which then posts STOP_SCAN_UI.
                handler.sendEmptyMessage(1);
                Log.e("BroadcastReceiver", "android.bluetooth.adapter.action.DISCOVERY_FINISHED stopAnimation");
                synchronized (m_Lock) {
                    m_bDiscoveryDone = true;
                    m_Lock.notify();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra counts as STATE_OFF. Turning Bluetooth on restarts a scan in the
                // current mode.
                int iret = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (iret == BluetoothAdapter.STATE_OFF) {
                    Toast.makeText(getApplicationContext(), getText(R.string.bth_title_turnbthonrequest), Toast.LENGTH_SHORT).show();
                } else if (iret == BluetoothAdapter.STATE_ON) {
                    scanHost();
                }
            }
        }
    };

    private AvailableDevicesAdapter m_availabedevicesadapter;
    private ProgressDlg m_progdlg = null;

    /**
     * Rows come from m_hostList or m_libthdevices as m_bwifi selects, so after a mode change the
     * list must be refreshed, which START_SCAN_UI does.
     */
    public class AvailableDevicesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Highest row position animated so far; a row slides in only the first time its position
         * is passed. Example: rows 0 to 4 animate on first show, scrolling back to row 2 does not.
         */
        private int lastPosition = -1;

        public AvailableDevicesAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            int icount = 0;
            if (m_bwifi)
                icount = ConnectionMaintainService.m_hostList.size();
            else
                icount = m_libthdevices.size();
            return icount;
        }

        @Override
        public Object getItem(int arg0) {
            // Unused by this page: the click listener indexes the lists by position itself.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled; a new one is inflated only when none is passed in, and its
            // child views are cached in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.cp_availabedevices, null);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                holder.statusimg = (ImageView) convertView.findViewById(R.id.status_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (!m_bwifi) {
                holder.img.setImageResource(R.drawable.win10_logo);
                holder.name.setText(m_libthdevices.get(position).getName());
                holder.address.setText(m_libthdevices.get(position).getAddress());
                holder.statusimg.setImageResource(R.drawable.yellow_indicator);
            } else {
                holder.img.setImageResource(R.drawable.win10_logo);
                holder.name.setText(ConnectionMaintainService.m_hostList.get(position).m_szhostname);
                holder.address.setText(ConnectionMaintainService.m_hostList.get(position).m_szaddr);

                // The status dot follows the host's m_isecuretype: 0 gives green, 3 red, any other
                // value yellow.
                if (ConnectionMaintainService.m_hostList.get(position).m_isecuretype == 0)
                    holder.statusimg.setImageResource(R.drawable.green_indicator);
                else if (ConnectionMaintainService.m_hostList.get(position).m_isecuretype == 3)
                    holder.statusimg.setImageResource(R.drawable.red_indicator);
                else
                    holder.statusimg.setImageResource(R.drawable.yellow_indicator);
            }

            if (position > lastPosition) {

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scan_list_anim_slide_up);
                convertView.startAnimation(animation);
                lastPosition = position;
            }
            return convertView;
        }
    }

    /**
     * Caches the four child views of one row so getView does not search for them again on reuse.
     */
    public final class ViewHolder {
        public ImageView img;
        public TextView address;
        public TextView name;
        public ImageView statusimg;
    }

    /**
     * Runs the blocking connect off the UI thread. Each constructor fills only the host or the
     * device; run picks the transport by m_bwifi when it runs, not by which constructor was used.
     */
    public class ConnectThread extends Thread {
        HostInfo m_hi = null;
        String m_szpsw = null;
        BluetoothDevice bthdev = null;

        public ConnectThread(BluetoothDevice bdev, String szpsw) {
            bthdev = bdev;
            m_szpsw = szpsw;
        }

        public ConnectThread(HostInfo hi, String szpsw) {
            m_hi = hi;
            m_szpsw = szpsw;
        }

        /**
         * Sends the stored device name and the password (null on a first try). A false result
         * posts CONNECT_FAILED; nothing else is posted from here.
         */
        public void run() {
            SharedPreferences spref = getPreferences(MODE_PRIVATE);
            if (m_bwifi) {
                if (!ConnectionMaintainService.m_wifi_udp.ConnectToHost(ConnectionPage.this, m_hi,
                        spref.getString("mydevice_name", Build.MODEL), m_szpsw)) {
                    handler.sendEmptyMessage(CONNECT_FAILED);
                }
            } else {
                if (!ConnectionMaintainService.m_bth.ConnectToHost(ConnectionPage.this, bthdev,
                        spref.getString("mydevice_name", Build.MODEL), m_szpsw)) {
                    handler.sendEmptyMessage(CONNECT_FAILED);
                }
            }
        }
    }

    /**
     * Handles two kinds of local broadcast: one with a hostinfo extra adds or updates a scanned
     * host, one without carries a connect_status byte.
     */
    public class UpdateHostReceiver extends BroadcastReceiver {
        Context m_context = null;
        UpdateHostReceiver m_receiver;

        public UpdateHostReceiver(Context context) {
            m_context = context;
            // Keeps itself so RegisterAction can register this same instance, which onStop later
            // unregisters.
            m_receiver = this;
        }

        public void RegisterAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            LocalBroadcastManager.getInstance(m_context).registerReceiver(m_receiver, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            HostInfo hi = (HostInfo) intent.getSerializableExtra("hostinfo");
            if (hi != null) {
                // Hosts are matched by address. A known host is updated only if its name or
                // m_isecuretype changed, and the list is refreshed only then; either way the
                // broadcast ends here.
                for (int i = 0; i < ConnectionMaintainService.m_hostList.size(); i++) {
                    if (ConnectionMaintainService.m_hostList.get(i).m_szaddr.equals(hi.m_szaddr)) {
                        if (ConnectionMaintainService.m_hostList.get(i).m_isecuretype != hi.m_isecuretype ||
                                !ConnectionMaintainService.m_hostList.get(i).m_szhostname.equals(hi.m_szhostname)) {
                            ConnectionMaintainService.m_hostList.get(i).m_isecuretype = hi.m_isecuretype;
                            ConnectionMaintainService.m_hostList.get(i).m_szhostname = hi.m_szhostname;
                            m_availabedevicesadapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }
                ConnectionMaintainService.m_hostList.add(hi);
                // Both names of at least two characters that start with a digit are ordered by the
                // number in their first two characters, or only the first when the second is not a
                // digit; all other pairs compare as strings. Example: "9-PC" against "10PC" gives
                // 9 - 10 = -1, so "9-PC" sorts first, though a string compare would put "10PC"
                // first. Equal numbers give 0, and Collections.sort is stable, so those hosts keep
                // their order.
                Collections.sort(ConnectionMaintainService.m_hostList, new Comparator<HostInfo>() {
                    @Override
                    public int compare(HostInfo h1, HostInfo h2) {
                        int iresult = 0;
                        int id1 = 0;
                        int id2 = 0;
                        boolean bbeginwithnum = false;

                        if (h1.m_szhostname.length() >= 2 &&
                                h2.m_szhostname.length() >= 2) {
                            String num1 = h1.m_szhostname.substring(0, 2);
                            String num2 = h2.m_szhostname.substring(0, 2);

                            try {
                                id1 = Integer.parseInt(num1);
                                bbeginwithnum = true;
                            } catch (NumberFormatException e) {
                                try {
                                    id1 = Integer.parseInt(num1.substring(0, 1));
                                    bbeginwithnum = true;
                                } catch (NumberFormatException e1) {
                                    bbeginwithnum = false;
                                }
                            }

                            if (bbeginwithnum) {
                                try {
                                    id2 = Integer.parseInt(num2);
                                    bbeginwithnum = true;
                                } catch (NumberFormatException e) {
                                    try {
                                        id2 = Integer.parseInt(num2.substring(0, 1));
                                        bbeginwithnum = true;
                                    } catch (NumberFormatException e1) {
                                        bbeginwithnum = false;
                                    }
                                }
                            }
                        }
                        if (!bbeginwithnum)
                            iresult = h1.m_szhostname.compareTo(h2.m_szhostname);
                        else
                            iresult = id1 - id2;

                        return iresult;
                    }
                });
                m_availabedevicesadapter.notifyDataSetChanged();
                return;
            }

            // Every status message closes the progress dialog except while waiting for the host to
            // confirm, when that dialog must stay up.
            if (m_progdlg != null && !m_bwaitforconfirm)
                m_progdlg.dismiss();

            final byte iret;
            // A missing extra reads as 0, which matches no case, so only the dismiss above
            // happens.
            iret = intent.getByteExtra("connect_status", (byte) 0);

            switch (iret) {
                // StartMainActivity calls finish, but the method runs on, so the host name,
                // analytics event and toast below still happen.
                case 6://CONNECTED_SUCCESS
                    m_bwaitforconfirm = false;

                    if (m_progdlg != null)
                        m_progdlg.dismiss();

                    StartMainActivity();

                    if (m_bwifi) {
                        // Copies the chosen host's name onto the shared Wi-Fi transport.
                        ConnectionMaintainService.m_wifi_udp.m_hostname = m_curconnhost.m_szhostname;
                        // Obtain the shared Tracker instance.
                        ZenrimexApp application = (ZenrimexApp) getApplication();
                        Tracker tracker = application.getDefaultTracker();
                        // Records which transport connected as an analytics event.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("connection_type")
                                .setAction("wifi")
                                .build());
                    } else {
                        ZenrimexApp application = (ZenrimexApp) getApplication();
                        Tracker tracker = application.getDefaultTracker();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("connection_type")
                                .setAction("bluetooth")
                                .build());
                    }
                    Toast.makeText(getApplicationContext(), getText(R.string.main_connect_toast_success), Toast.LENGTH_LONG).show();
                    break;
                case 7:
                case 8:
                    // The host asks for a password; status 7 replaces the title. On OK the connect
                    // runs again with the typed text on the existing transport, without cleaning
                    // up.
                    final MessageBoxEx.Builder customBuilder = new MessageBoxEx.Builder(ConnectionPage.this,
                            R.string.CONNECTION_NIAL_REQUIERPSW, "", false);

                    if (iret == 7)
                        customBuilder.SetTitle(getText(R.string.CONNECTION_REQUIERPSW).toString());

                    customBuilder.setPositiveButton(R.string.update_dialog_positivebutton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ProgressDlg.Builder cmBuilder = new ProgressDlg.Builder(ConnectionPage.this, R.string.main_progressdlg_content, handler);
                                    m_progdlg = cmBuilder.createDialog(true);
                                    m_progdlg.show();

                                    if (m_bwifi)
                                        new ConnectThread(m_curconnhost, customBuilder.GetInputString()).start();
                                    else
                                        new ConnectThread(m_curconnhost, customBuilder.GetInputString()).start();
                                }
                            });

                    customBuilder.setNegativeButton(R.string.update_dialog_negativebutton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    customBuilder.createMessageBox().show();

                    break;
                case 11:
                    // A refusal ends any wait for confirmation and closes the dialog so a new
                    // attempt can show its own.
                    m_bwaitforconfirm = false;

                    if (m_progdlg != null)
                        m_progdlg.dismiss();

                    Toast.makeText(getApplicationContext(), getText(R.string.CONNECTION_REFUSECONNECT), Toast.LENGTH_LONG).show();

                    // Only the Bluetooth transport is released here; the static field keeps the
                    // object.
                    if (ConnectionMaintainService.m_bth != null) {
                        ConnectionMaintainService.m_bth.CleanUp();
                    }
                    break;
                case 12:
                    Toast.makeText(getApplicationContext(), getText(R.string.CONNECTION_NIAL_REFUSECONNECT), Toast.LENGTH_LONG).show();

                    if (ConnectionMaintainService.m_bth != null) {
                        ConnectionMaintainService.m_bth.CleanUp();
                    }
                    break;
                case 13:
                    Toast.makeText(getApplicationContext(), getText(R.string.CONNECTION_PSWERROR), Toast.LENGTH_LONG).show();

                    if (ConnectionMaintainService.m_bth != null) {
                        ConnectionMaintainService.m_bth.CleanUp();
                    }
                    break;
                case 14:
                    Toast.makeText(ConnectionPage.this, getText(R.string.connect_failed), Toast.LENGTH_LONG).show();
                    break;
                case 9:
                case 10:
                    // The flag makes sure the waiting dialog is shown once even if the status
                    // repeats, and keeps the dismiss at the top from closing it; status 6 or 11
                    // clears it.
                    if (!m_bwaitforconfirm) {
                        ProgressDlg.Builder cmBuilder;
                        if (iret == 9)
                            cmBuilder = new ProgressDlg.Builder(ConnectionPage.this, R.string.CONNECTION_NEEDCONFIRM, handler);
                        else
                            cmBuilder = new ProgressDlg.Builder(ConnectionPage.this, R.string.CONNECTION_NIAL_NEEDCONFIRM, handler);
                        m_progdlg = cmBuilder.createDialog(true);
                        m_progdlg.show();

                        m_bwaitforconfirm = true;
                    }

                    break;
            }
        }
    }


    /**
     * Set only on the Wi-Fi connect paths; read on success and on a password retry.
     */
    private HostInfo m_curconnhost = null; //用于连接完成后保存主机信息
    /**
     * True while the host has been asked to confirm the connection and has not yet accepted or
     * refused.
     */
    private boolean m_bwaitforconfirm = false;

    /**
     * This page finishes so that Back from MainActivity does not return here. If MainActivity
     * cannot be started, the error is logged and the page still finishes.
     */
    private void StartMainActivity() {
        Intent mdsel = new Intent(getApplicationContext(), MainActivity.class);
        try {
            startActivity(mdsel);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }
}
