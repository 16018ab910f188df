package com.zenrimex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.stubs.pc.PcStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The PC stand-in on veth1, and the program's own UDP connection to it, handed over as the
 * connection page and ConnectionStatusActivity.startConnectionService do.
 */
public final class PcFixture implements AutoCloseable {
    public final InetAddress pcAddress;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    public final PcStandIn pc;

    public PcFixture(File files, File games) throws Exception {
        TestDevice.prepare();
        pcAddress = ipv4("veth1").getAddress();
        pc = new PcStandIn(pcAddress, "PC", 0, null, files, games, new PrintStream(log, true));
        pc.start();
        Context context = RuntimeEnvironment.getApplication();
        UdpConnection udp = new UdpConnection(context, 28451);
        byte reply = udp.connect(context, new ServerInfo("PC", pcAddress.getHostAddress(), 0), "phone", null, null);
        if (reply != 6) { // no fixture to close: its ports are freed for the next test
            udp.close();
            pc.stop();
        }
        assertEquals(6, reply);
        ConnectionStatusActivity.Companion.setWifiConnection(udp);
        ConnectionMaintainService.Companion.replaceUdpNetwork(udp);
        ConnectionMaintainService.Companion.restoreLastConnection();
    }

    /** The IPv4 address of an interface of build/netns.sh's namespace: eth0 the phone, veth1 the PC. */
    public static InterfaceAddress ipv4(String name) {
        try {
            for (InterfaceAddress a : NetworkInterface.getByName(name).getInterfaceAddresses()) {
                if (a.getAddress() instanceof Inet4Address) return a;
            }
        } catch (Exception e) {
            // falls through
        }
        throw new AssertionError("no IPv4 address on " + name + ": run the tests in build/netns.sh");
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The stand-in's first printed line that starts with start, waited for. */
    public String awaitLine(String start) throws InterruptedException {
        String[] found = {null};
        try {
            waitUntil("\"" + start + "\"", () -> {
                for (String line : log.toString().split("\n"))
                    if (found[0] == null && line.startsWith(start)) found[0] = line;
                return found[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " in:\n" + log);
        }
        return found[0];
    }

    @Override
    public void close() {
        pc.stop();
        if (ConnectionMaintainService.Companion.getSocketConnection() != null)
            ConnectionMaintainService.Companion.getSocketConnection().close();
        ConnectionMaintainService.Companion.setSocketConnection(null);
        ConnectionMaintainService.Companion.replaceUdpNetwork(null);
        ConnectionMaintainService.Companion.setCurrentConnection(null);
        ConnectionStatusActivity.Companion.setWifiConnection(null);
    }
}
