package com.zenrimex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenrimex.PcFixture;
import com.zenrimex.TestDevice;
import com.zenrimex.core.R;
import com.zenrimex.input.KeyboardReport;
import com.zenrimex.input.MouseReport;
import com.zenrimex.layout.ControllerScreensTest;
import com.zenrimex.layout.TypewriterKeyboard;
import com.zenrimex.stubs.pc.PcStandIn;
import com.zenrimex.ui.KeyInputConnection;
import com.zenrimex.utilitytools.ScreenProjectorService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The Wi-Fi link to a PC: the program's UdpConnection finds and joins the PC stand-in,
 * its senders reach it, and screen sharing opens its native link. Needs build/netns.sh (eth0 is
 * the phone, veth1 the PC).
 */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final InetAddress pcAddress = PcFixture.ipv4("veth1").getAddress();
    private PcStandIn pc;
    private UdpConnection udp;

    private void standIn(int secureType) throws Exception {
        pc = new PcStandIn(pcAddress, "Desk", secureType, "secret", new File("target"), null, new PrintStream(printed, true));
        pc.listenToBroadcast(PcFixture.ipv4("eth0").getBroadcast());
        pc.start();
    }

    @Before
    public void prepare() {
        TestDevice.prepare();
        disconnect();
    }

    @After
    public void disconnect() {
        ConnectionMaintainService.Companion.replaceUdpNetwork(null);
        ConnectionMaintainService.Companion.setCurrentConnection(null);
        ConnectionMaintainService.Companion.setSocketConnection(null);
        if (udp != null) udp.close();
        if (pc != null) pc.stop();
    }

    private void awaitPrinted(String... lines) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            if (Arrays.stream(lines).allMatch(line -> printed.toString().contains(line + System.lineSeparator()))) return;
            Thread.sleep(100);
        }
        fail("stand-in printed:\n" + printed);
    }

    /** ConnectionPage's search and password tries, then the touch pad's and a keyboard's reports. */
    @Test
    public void pcAnswersDiscoveryAndConnectAndPrintsTheReports() throws Exception {
        standIn(2);
        udp = new UdpConnection(app, 28451);
        InetAddress phone = udp.getLocalAddress(false);
        List<ServerInfo> found = new CopyOnWriteArrayList<>();
        Thread search = new Thread(() -> udp.findServer(phone, udp.getBroadcastAddress(phone), info -> {
            found.add(info);
            udp.stopSearch();
        }));
        search.start();
        search.join(15000);
        ServerInfo server = found.get(0);
        assertEquals("Desk(" + pcAddress.getHostAddress() + ")", server.toString());
        assertEquals(2, server.getSecureType());

        assertEquals(0x07, udp.connect(app, server, "Phone", null, null));
        assertEquals(0x0d, udp.connect(app, server, "Phone", "guess", null));
        assertEquals(0x06, udp.connect(app, server, "Phone", "secret", null));
        ConnectionMaintainService.Companion.replaceUdpNetwork(udp);
        ConnectionMaintainService.Companion.restoreLastConnection();
        new MouseReport().setAll(true, false, false, (byte) 5, (byte) -3, (byte) 0);
        KeyboardReport keyboard = new KeyboardReport();
        keyboard.press(225); // left shift
        keyboard.press(4); // A
        keyboard.commit();

        String from = "connect from Phone (1.0, Android_" + Build.VERSION.RELEASE + ", Wi-Fi): ";
        awaitPrinted("discovery from " + phone.getHostAddress(), from + "password required", from + "wrong password",
                from + "accepted", "mouse buttons=1 dx=5 dy=-3 wheel=0", "keyboard modifiers=2 keys=[4]");
    }

    /**
     * Each queued message leaves at once and at its own length: a quick run of Ctrl presses and
     * releases ends released at the PC, and a datagram enqueued from a larger buffer keeps its length.
     */
    @Test
    public void queuedMessagesLeaveAtOnceAndAtTheirLength() throws Exception {
        standIn(0);
        udp = new UdpConnection(app, 28451);
        assertEquals(0x06, udp.connect(app, new ServerInfo("Desk", pcAddress.getHostAddress(), 0), "Phone", null, null));
        ConnectionMaintainService.Companion.replaceUdpNetwork(udp);
        ConnectionMaintainService.Companion.restoreLastConnection();
        // Ctrl down and up from two threads at once, as the viewer's touch and key handlers do, round after round
        byte[] down = {3, 1, 0, 0, 0, 0, 0, 0, 0}, up = {3, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int round = 1; round <= 20; round++) {
            Thread other = new Thread(() -> udp.write(down));
            other.start();
            udp.write(down);
            other.join();
            udp.write(up);
            int expected = round;
            for (int i = 0; i < 40 && released() < expected; i++) Thread.sleep(25);
            assertEquals("round " + round + ":\n" + printed, expected, released());
        }

        byte[] touch = new byte[162];
        touch[0] = 0x14;
        touch[1] = 1;
        udp.enqueue(touch, 18);
        awaitPrinted("message 1401" + String.join("", java.util.Collections.nCopies(16, "00")));
    }

    /** A datagram that cannot leave (no route to the PC for a while) does not stop the sender. */
    @Test
    public void senderGoesOnAfterASendFails() throws Exception {
        standIn(0);
        udp = new UdpConnection(app, 28451);
        ServerInfo server = new ServerInfo("Desk", pcAddress.getHostAddress(), 0);
        assertEquals(0x06, udp.connect(app, server, "Phone", null, null));
        udp.setConnectedServer(new ServerInfo("Gone", "203.0.113.1", 0)); // no route in build/netns.sh
        udp.write(new byte[]{3, 0, 0, 4, 0, 0, 0, 0, 0});
        Thread.sleep(500);
        udp.setConnectedServer(server);
        udp.write(new byte[]{3, 0, 0, 5, 0, 0, 0, 0, 0});
        awaitPrinted("keyboard modifiers=0 keys=[5]");
    }

    /** The soft keyboard's ` and ~ reach the PC as the grave/tilde key (HID 0x35), ~ with shift. */
    @Test
    public void committedGraveAndTildeSendTheGraveKey() throws Exception {
        standIn(0);
        udp = new UdpConnection(app, 28451);
        assertEquals(0x06, udp.connect(app, new ServerInfo("Desk", pcAddress.getHostAddress(), 0), "Phone", null, null));
        ConnectionMaintainService.Companion.replaceUdpNetwork(udp);
        ConnectionMaintainService.Companion.restoreLastConnection();
        KeyInputConnection input = new KeyInputConnection(new View(app), false);
        input.commitText("`", 1);
        input.commitText("~", 1);
        awaitPrinted("keyboard modifiers=0 keys=[53]", "keyboard modifiers=2 keys=[53]");
    }

    /** A Bluetooth link without a stream (never connected, or closed) fails a read instead of spinning. */
    @Test
    public void bluetoothReadWithoutAStreamFails() throws Exception {
        FutureTask<Integer> read = new FutureTask<>(new BluetoothConnection(app)::readInt);
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        ExecutionException failed = assertThrows(ExecutionException.class, () -> read.get(5, TimeUnit.SECONDS));
        assertTrue(failed.getCause() instanceof IOException);
    }

    private int released() {
        return printed.toString().split("keyboard modifiers=0 keys=\\[]", -1).length - 1;
    }

    /**
     * A PC that asks its user answers 0x09 first: connect tells the listener and waits for 0x06. No PC
     * at the address: it gives up. (The first connection takes the replies to its resent request
     * before a new one binds the port; no stopped stand-in, as this host would get its own packets back.)
     */
    @Test
    public void connectWaitsForConfirmationAndGivesUpOnSilence() throws Exception {
        standIn(1);
        udp = new UdpConnection(app, 28451);
        List<Byte> confirms = new ArrayList<>();
        ServerInfo server = new ServerInfo("Desk", pcAddress.getHostAddress(), 1);
        assertEquals(0x06, udp.connect(app, server, "Phone", null, confirms::add));
        assertEquals(0x09, (byte) confirms.get(0));
        assertTrue(udp.isConnected());
        byte[] stale = new byte[1];
        udp.readAvailable(stale);
        udp.readAvailable(stale);
        assertEquals(0x06, stale[0]);

        udp.close();
        udp = new UdpConnection(app, 28451);
        byte[] nobody = pcAddress.getAddress();
        nobody[3]++;
        assertEquals(0, udp.connect(app, new ServerInfo("Gone", InetAddress.getByAddress(nobody).getHostAddress(), 0), "Phone", null, null));
        assertFalse(udp.isConnected());
    }

    /** A screen's start opens TCP 28451 to the PC (ConnectHostTask); keyboard reports then go over it, size first. */
    @Test
    public void keyboardReportsGoOverTheTcpLinkThatAScreenOpens() throws Exception {
        try (PcFixture fixture = new PcFixture(new File("target"), null)) {
            TypewriterKeyboard keyboard = Robolectric.buildActivity(TypewriterKeyboard.class).setup().visible().get();
            fixture.awaitLine("report link opened");
            PcFixture.waitUntil("the TCP link", () -> ConnectionMaintainService.Companion.getSocketConnection() != null);
            ControllerScreensTest.tap(keyboard, R.id.a);
            assertEquals("TCP keyboard modifiers=0 keys=[4]", fixture.awaitLine("TCP keyboard"));
        }
    }

    /** Screen sharing (libnativelibjni) opens its TCP link to the last PC's data port and closes it on stop. */
    @Test
    public void screenShareOpensTheNativeLinkToThePc() throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        new ServerInfo("Desk", pcAddress.getHostAddress(), 0).saveToPreferences(editor);
        editor.commit();
        try (ServerSocket data = new ServerSocket(28452, 1, pcAddress)) {
            data.setSoTimeout(5000);
            udp = ConnectionMaintainService.Companion.obtainUdpNetwork();
            ServiceController<ScreenProjectorService> share =
                    Robolectric.buildService(ScreenProjectorService.class).create().startCommand(0, 1);
            try (Socket link = data.accept()) {
                share.destroy();
                assertEquals(-1, link.getInputStream().read());
            }
        }
    }
}
