package com.zenrimex.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.TestDevice;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.qrcodescanner.CaptureActivity;
import com.zenrimex.stubs.pc.PcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InterfaceAddress;

/** The connection page finds the PC stand-in in the namespace, connects, and hands the link to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream pcLog = new ByteArrayOutputStream();
    private PcStandIn pc;
    private InterfaceAddress phone, pcAddress;
    private ServiceController<ConnectionMaintainService> service;

    @Before
    public void prepare() throws Exception {
        TestDevice.prepare();
        phone = PcFixture.ipv4("eth0");
        pcAddress = PcFixture.ipv4("veth1");
    }

    @After
    public void cleanUp() {
        if (pc != null) pc.stop();
        if (service != null) service.destroy();
        if (ConnectionStatusActivity.getWifiConnection() != null) ConnectionStatusActivity.getWifiConnection().close();
    }

    private void startPc(int secureType, String password, boolean discoverable) throws Exception {
        pc = new PcStandIn(pcAddress.getAddress(), "Stand-in PC", secureType, password, folder.getRoot(), null,
                new PrintStream(pcLog, true));
        if (discoverable) pc.listenToBroadcast(phone.getBroadcast());
        pc.start();
    }

    private static ConnectionPage page() {
        return Robolectric.buildActivity(ConnectionPage.class).setup().get();
    }

    /** The row of the first host found, once the page's list shows it. */
    private View firstHost(ConnectionPage page) throws InterruptedException {
        RecyclerView list = page.findViewById(R.id.found_devices);
        PcFixture.waitUntil("the stand-in is listed", () -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Stand-in PC", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(pcAddress.getAddress().getHostAddress(), ((TextView) row.findViewById(R.id.address)).getText().toString());
        return row;
    }

    private static String snackbar(Activity page) {
        TextView text = page.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Answers the password dialog that the page shows. */
    private static void typePassword(ConnectionPage page, String password) throws InterruptedException {
        PcFixture.waitUntil("the password dialog shows", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.mb_edit) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.CONNECTION_REQUIERPSW),
                ((TextView) dialog.findViewById(R.id.mb_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.mb_edit)).setText(password);
        dialog.findViewById(R.id.mb_okbtn).performClick();
        assertFalse(dialog.isShowing());
    }

    private void assertConnected(UdpConnection udp) {
        assertTrue(udp.isConnected());
        assertEquals(pcAddress.getAddress().getHostAddress(), udp.getConnectedServer().getAddress());
    }

    /** MainActivity's card opens the page, which finds the PC, connects, and the link goes to the service. */
    @Test
    public void discoversConnectsAndHandsTheLinkToMainActivity() throws Exception {
        startPc(0, null, true);
        service = Robolectric.buildService(ConnectionMaintainService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionMaintainService.class), service.create().get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.no_connection_connect).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ConnectionPage.class.getName(), request.getComponent().getClassName());

        ConnectionPage page = Robolectric.buildActivity(ConnectionPage.class, request).setup().get();
        firstHost(page).performClick();
        PcFixture.waitUntil("the page returns", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("isWifi", false));
        assertTrue(pcLog.toString(), pcLog.toString().contains("discovery from " + phone.getAddress().getHostAddress()));
        assertTrue(pcLog.toString(), pcLog.toString().contains("connect from " + android.os.Build.MODEL
                + " (1.0, Android_" + android.os.Build.VERSION.RELEASE + ", Wi-Fi): accepted"));

        shadowOf(main).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionMaintainService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        NetworkConnection current = ConnectionMaintainService.Companion.getCurrentConnection();
        assertTrue(current instanceof UdpConnection);
        assertConnected((UdpConnection) current);
        assertTrue(ConnectionMaintainService.Companion.isConnected());
    }

    /** A new name for the phone, typed on the page, is the name that the PC sees at the next connect. */
    @Test
    public void renamedPhoneConnectsUnderItsNewName() throws Exception {
        startPc(0, null, true);
        ConnectionPage page = page();
        page.findViewById(R.id.device_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.mb_edit)).setText("Drive Phone");
        rename.findViewById(R.id.mb_okbtn).performClick();
        assertEquals("Drive Phone", ((TextView) page.findViewById(R.id.device_name)).getText().toString());
        firstHost(page).performClick();
        PcFixture.waitUntil("the page returns", page::isFinishing);
        assertTrue(pcLog.toString(), pcLog.toString().contains("connect from Drive Phone ("));
    }

    /** A ticked "don't show again" keeps the hint away, and a page left in Bluetooth mode opens in it again. */
    @Test
    public void tickedHintAndBluetoothModeAreKeptForTheNextOpening() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectionPage first = page();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        ((CheckBox) hint.findViewById(android.support.design.R.id.checkbox)).setChecked(true);
        hint.findViewById(R.id.ok).performClick();
        first.findViewById(R.id.bt_mode).performClick();
        first.finish();
        ShadowDialog.reset();

        ConnectionPage again = page();
        assertNull(ShadowDialog.getLatestDialog());
        ColorFilter chosen = new PorterDuffColorFilter(ContextCompat.getColor(again, R.color.colorSpecial), PorterDuff.Mode.SRC_ATOP);
        PcFixture.waitUntil("Bluetooth mode is shown", () -> chosen.equals(((ImageView) again.findViewById(R.id.bt_mode)).getColorFilter()));
    }

    /** A PC with a password: the page asks for it, refuses a wrong one with a message, and connects with the right one. */
    @Test
    public void passwordIsAskedWrongOneRefused() throws Exception {
        startPc(2, "secret", true);
        ConnectionPage page = page();
        View host = firstHost(page);

        host.performClick();
        typePassword(page, "wrong");
        String refused = page.getString(R.string.CONNECTION_PSWERROR);
        PcFixture.waitUntil("the wrong password is shown", () -> refused.equals(snackbar(page)));
        assertTrue(pcLog.toString(), pcLog.toString().contains("wrong password"));
        assertFalse(page.isFinishing());

        host.performClick();
        typePassword(page, "secret");
        PcFixture.waitUntil("the page returns", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertConnected(ConnectionStatusActivity.getWifiConnection());
        assertTrue(pcLog.toString(), pcLog.toString().contains("accepted"));
    }

    /** Bluetooth switched on while the page searches over Wi-Fi neither freezes the page nor stops it connecting. */
    @Test(timeout = 60000)
    public void bluetoothTurnedOnDuringWifiSearchKeepsThePageWorking() throws Exception {
        startPc(0, null, true);
        ConnectionPage page = page();
        firstHost(page);
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        long start = System.currentTimeMillis();
        shadowOf(getMainLooper()).idle();
        assertTrue("the page froze", System.currentTimeMillis() - start < 5000);
        firstHost(page).performClick();
        PcFixture.waitUntil("the page returns", page::isFinishing);
    }

    /** Typed into the scanner screen's IPEditor, an address connects to a PC that does not answer discovery; an incomplete one is refused. */
    @Test
    public void typedAddressConnectsWithoutDiscovery() throws Exception {
        startPc(0, null, false);
        ConnectionPage page = page();
        page.findViewById(R.id.manual).performClick();
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        String address = pcAddress.getAddress().getHostAddress();
        type(page, scan, address.substring(0, address.lastIndexOf('.')));
        String invalid = page.getString(R.string.main_iperror);
        PcFixture.waitUntil("an invalid address is shown", () -> invalid.equals(snackbar(page)));

        type(page, scan, address);
        PcFixture.waitUntil("the page returns", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertConnected(ConnectionStatusActivity.getWifiConnection());
    }

    /** Types text into the scanner screen's IP field, presses its button, and hands the result to the page. */
    private static void type(ConnectionPage page, Intent scan, String text) {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ((EditText) capture.findViewById(R.id.ip_edit)).setText(text);
        capture.findViewById(R.id.connect).performClick();
        assertTrue(capture.isFinishing());
        shadowOf(page).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }
}
