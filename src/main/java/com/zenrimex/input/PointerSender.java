/*
 * Sends pointer input by two separate routes. One goes through the owned MouseReport, for
 * byte-sized moves, for button clicks from trackpad inputs and for full reports. The other builds
 * its own ten-byte packet holding a header, a fixed 1, a flag byte and two 16-bit deltas. The
 * deltaX, deltaY and flags fields persist between calls, so each setter resends the packet with
 * the other values as last set.
 */
package com.zenrimex.input;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.util.AppUtils;

import java.io.IOException;

public final class PointerSender {
    public static final Companion Companion = new Companion();
    private int deltaX;
    private int deltaY;
    private byte flags;
    private MouseReport mouse = new MouseReport();
    /**
     * Bytes 7 to 9 are never written and stay zero.
     */
    private final byte[] packet = new byte[10];

    public static final class Companion {
        private Companion() {
        }
    }

    public PointerSender() {
        for (int i = 0; i <= 3; i++) {
            this.packet[i] = (byte) 0;
        }
        // The default header byte is 6; the other constructor takes the header byte as an
        // argument.
        this.packet[0] = (byte) 6;
    }

    public PointerSender(byte b) {
        for (int i = 0; i <= 3; i++) {
            this.packet[i] = (byte) 0;
        }
        this.packet[0] = b;
    }

    private final void sendPacket() {
        this.packet[1] = (byte) 1;
        this.packet[2] = this.flags;
        // Only the two low bytes of each delta are sent
        byte[] bArr = new byte[4];
        AppUtils.writeInt(this.deltaX, bArr, 0);
        this.packet[3] = bArr[2];
        this.packet[4] = bArr[3];
        AppUtils.writeInt(this.deltaY, bArr, 0);
        this.packet[5] = bArr[2];
        this.packet[6] = bArr[3];
        try {
            NetworkConnection networkConnection = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection != null) {
                networkConnection.write(this.packet);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final MouseReport getMouse() {
        return this.mouse;
    }

    public final void moveBy(byte deltaX, byte deltaY) {
        // The delta stays in the report, so later sends repeat it until something resets it, as
        // handleInput does.
        this.mouse.setDelta(deltaX, deltaY);
        this.mouse.send();
    }

    public final void setDeltaX(int deltaX) {
        // Only X changes, while Y and flags keep their last values; for example, setDeltaX(5)
        // after setMove(false, false, false, 0, 7) sends X 5 and Y 7.
        this.deltaX = deltaX;
        sendPacket();
    }

    public final void setDeltaY(int deltaY) {
        this.deltaY = deltaY;
        sendPacket();
    }

    public final void setMove(boolean z, boolean z2, boolean z3, int deltaX, int deltaY) {
        // The flag byte ends up as one value, not a bitmask, because the last true argument wins.
        // With z and z3 both true it is 3, and with all three false it is 0.
        this.flags = (byte) 0;
        if (z) {
            this.flags = (byte) 1;
        }
        if (z2) {
            this.flags = (byte) 2;
        }
        if (z3) {
            this.flags = (byte) 3;
        }
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        sendPacket();
    }

    public final void handleInput(TrackPadInput trackPadInput) {
        if (trackPadInput.getKeyType() == 0) {
            // Value 0, 1 or 2 picks the left, middle or right button. Other values, other key
            // types, or actions that are neither down nor up send nothing.
            switch (trackPadInput.getValue()) {
                case 0:
                    if (trackPadInput.getAction() != DeviceInput.ACTION_DOWN) {
                        if (trackPadInput.getAction() != DeviceInput.ACTION_UP) {
                            return;
                        }
                        this.mouse.setLeftButton(false);
                        break;
                    }
                    this.mouse.setLeftButton(true);
                    break;
                case 1:
                    if (trackPadInput.getAction() != DeviceInput.ACTION_DOWN) {
                        if (trackPadInput.getAction() != DeviceInput.ACTION_UP) {
                            return;
                        }
                        this.mouse.setMiddleButton(false);
                        break;
                    }
                    this.mouse.setMiddleButton(true);
                    break;
                case 2:
                    if (trackPadInput.getAction() != DeviceInput.ACTION_DOWN) {
                        if (trackPadInput.getAction() != DeviceInput.ACTION_UP) {
                            return;
                        }
                        this.mouse.setRightButton(false);
                        break;
                    }
                    this.mouse.setRightButton(true);
                    break;
                default:
                    return;
            }
            // A click moves nothing, whatever delta the last pointer move left in the report
            this.mouse.setDelta((byte) 0, (byte) 0);
            this.mouse.send();
        }
    }

    public final void setMouseReport(boolean left, boolean middle, boolean right, byte deltaX, byte deltaY, byte wheel) {
        // Unlike handleInput, this sends the given deltas and wheel together with the buttons.
        this.mouse.setAll(left, middle, right, deltaX, deltaY, wheel);
    }
}
