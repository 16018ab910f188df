/*
 * Drives a remote device through a three-byte command packet, kept in one shared array, holding a
 * fixed header, a command byte and one argument byte. Fire-and-forget commands such as camera
 * moves and presets set the two bytes and write the packet. Query methods write the packet and
 * then read a reply from the current connection with readAvailable, decoding it as an int, a flag
 * or UTF-16LE text. Each method looks up the connection from ConnectionMaintainService on every
 * use, and does nothing or returns a fallback value when it is absent.
 */
package com.zenrimex.input;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.util.AppUtils;

import java.io.IOException;
import java.nio.charset.Charset;

public final class KeyboardController {
    public static final Companion Companion = new Companion();
    private final byte[] packet = new byte[3];

    public static final class Companion {
        private Companion() {
        }
    }

    public KeyboardController() {
        this.packet[0] = (byte) 33;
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

    public final int getDeviceValue() {
        // Only the command byte is set here; the argument byte still holds whatever the previous
        // call left in the shared packet.
        this.packet[1] = (byte) 8;
        byte[] bArr = new byte[4];
        try {
            NetworkConnection networkConnection = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection != null) {
                networkConnection.write(this.packet);
            }
            NetworkConnection networkConnection2 = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection2 != null) {
                // AppUtils.readInt decodes the reply from the start of the four-byte buffer. The
                // method returns -1 when there is no connection, when nothing was read, or on an
                // IOException.
                if (networkConnection2.readAvailable(bArr) > 0) {
                    return AppUtils.readInt(bArr, 0);
                }
            }
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public final boolean isEnabled(int i) {
        this.packet[1] = (byte) 10;
        // The cast keeps only the low 8 bits of the index, so 300 goes out as 44.
        this.packet[2] = (byte) i;
        byte[] bArr = new byte[1];
        try {
            NetworkConnection networkConnection = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection != null) {
                networkConnection.write(this.packet);
            }
            NetworkConnection networkConnection2 = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection2 == null) {
                return false;
            }
            if (networkConnection2.readAvailable(bArr) <= 0) {
                return false;
            }
            // Either reply value 0 or 1 counts as a valid answer
            if (bArr[0] == (byte) 0 || bArr[0] == (byte) 1) {
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void sendKey(CameraInput cameraInput) {
        if (cameraInput.getKeyType() == 0) {
            // Actions 0, 1 and 2 become the same command bytes that pan, tilt and zoom use, so
            // action 1 with value 5 sends 33, 1, 5 exactly as tilt(5) would. Any other action, or
            // any keyType other than 0, sends nothing.
            switch ((byte) cameraInput.getAction()) {
                case (byte) 0:
                    this.packet[1] = (byte) 0;
                    this.packet[2] = (byte) cameraInput.getValue();
                    break;
                case (byte) 1:
                    this.packet[1] = (byte) 1;
                    this.packet[2] = (byte) cameraInput.getValue();
                    break;
                case (byte) 2:
                    this.packet[1] = (byte) 2;
                    this.packet[2] = (byte) cameraInput.getValue();
                    break;
                default:
                    return;
            }
            sendPacket();
        }
    }

    public final void pan(byte direction) {
        this.packet[1] = (byte) 0;
        this.packet[2] = direction;
        sendPacket();
    }

    public final void tilt(byte direction) {
        this.packet[1] = (byte) 1;
        this.packet[2] = direction;
        sendPacket();
    }

    public final void zoom(byte direction) {
        this.packet[1] = (byte) 2;
        this.packet[2] = direction;
        sendPacket();
    }

    public final void savePreset(byte preset) {
        this.packet[1] = (byte) 3;
        this.packet[2] = preset;
        sendPacket();
    }

    public final void loadPreset(byte preset) {
        this.packet[1] = (byte) 4;
        this.packet[2] = preset;
        sendPacket();
    }

    public final String readDeviceName(int i) {
        this.packet[1] = (byte) 9;
        this.packet[2] = (byte) i;
        byte[] bArr = new byte[522];
        try {
            NetworkConnection networkConnection = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection != null) {
                networkConnection.write(this.packet);
            }
            NetworkConnection networkConnection2 = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection2 != null) {
                // The reply is decoded as UTF-16LE at two bytes per code unit, so the 522-byte
                // buffer holds at most 261 code units. An empty string comes back when there is no
                // connection or on an IOException.
                return new String(bArr, 0, networkConnection2.readAvailable(bArr), Charset.forName("UTF-16LE"));
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
