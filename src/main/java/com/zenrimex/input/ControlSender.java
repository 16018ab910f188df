/*
 * Sends one-shot PC commands as a two-byte packet made of a fixed header byte and a command code,
 * written to whatever connection ConnectionMaintainService reports at that moment. Each public
 * method overwrites the code byte in the shared packet and sends it at once. Nothing is sent while
 * there is no connection, and write failures are only printed.
 */
package com.zenrimex.input;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;

import java.io.IOException;

public final class ControlSender {
    private final byte[] packet = new byte[2];

    public ControlSender() {
        this.packet[0] = (byte) 15;
        this.packet[1] = (byte) 0;
    }

    private final void sendPacket() {
        try {
            NetworkConnection networkConnection = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection != null) {
                networkConnection.write(this.packet);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void openThisPc() {
        this.packet[1] = (byte) 1;
        sendPacket();
    }

    public final void sendHelperKey(HelperInput helperInput) {
        // The helper key is narrowed to a byte, so only its low 8 bits reach the packet; for
        // example, 258 goes out as 2.
        this.packet[1] = (byte) helperInput.getHelperKey();
        sendPacket();
    }

    public final void openExcel() {
        this.packet[1] = (byte) 3;
        sendPacket();
    }

    public final void restartPc() {
        this.packet[1] = (byte) 4;
        sendPacket();
    }

    public final void powerOffPc() {
        this.packet[1] = (byte) 5;
        sendPacket();
    }

    public final void sleepPc() {
        this.packet[1] = (byte) 6;
        sendPacket();
    }

    public final void openCalculator() {
        this.packet[1] = (byte) 7;
        sendPacket();
    }

    public final void toggleMicrophone() {
        this.packet[1] = (byte) 8;
        sendPacket();
    }
}
