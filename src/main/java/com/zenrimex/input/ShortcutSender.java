/*
 * Sends three-byte packets made of a fixed header, a code byte and a second byte. Every action
 * leaves both bytes at a known value. tap, applyInput and pulseHold send a pressed packet followed
 * by an all-zero release. setHeld and setLocked send a single packet whose code stays in the
 * packet until another call.
 */
package com.zenrimex.input;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;

import java.io.IOException;

public final class ShortcutSender {
    private final byte[] packet = new byte[3];

    public ShortcutSender() {
        this.packet[0] = (byte) 13;
        this.packet[1] = (byte) 0;
        this.packet[2] = (byte) 0;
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

    public final void tap() {
        this.packet[1] = (byte) 1;
        this.packet[2] = (byte) 0;
        sendPacket();
        this.packet[1] = (byte) 0;
        this.packet[2] = (byte) 0;
        sendPacket();
    }

    public final void setHeld(boolean z) {
        if (z) {
            this.packet[1] = (byte) 2;
            this.packet[2] = (byte) 0;
        } else {
            this.packet[1] = (byte) 0;
            this.packet[2] = (byte) 0;
        }
        sendPacket();
    }

    public final void applyInput(ConsumerInput consumerInput) {
        this.packet[1] = (byte) consumerInput.getValue0();
        // Byte 2 is always zero on entry here, so the OR yields the low 8 bits of value1
        // unchanged.
        this.packet[2] = (byte) (this.packet[2] | ((byte) consumerInput.getValue1()));
        sendPacket();
        this.packet[1] = (byte) 0;
        this.packet[2] = (byte) 0;
        sendPacket();
    }

    public final void pulseHold() {
        byte[] bArr = this.packet;
        // The OR keeps a code left by setHeld or setLocked, so after setLocked(true) this sends
        // 132 rather than 128.
        bArr[1] = (byte) (bArr[1] | ((byte) 128));
        this.packet[2] = (byte) 0;
        sendPacket();
        this.packet[1] = (byte) 0;
        this.packet[2] = (byte) 0;
        sendPacket();
    }

    public final void setLocked(boolean z) {
        if (z) {
            this.packet[1] = (byte) 4;
            this.packet[2] = (byte) 0;
        } else {
            this.packet[1] = (byte) 0;
            this.packet[2] = (byte) 0;
        }
        sendPacket();
    }
}
