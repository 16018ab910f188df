/*
 * Builds a nine-byte keyboard report, made of a report id byte, a modifier bitmask byte, one byte
 * left at zero and six key-code slots, and writes it to the current connection. The report can be
 * filled in two ways. setKey edits the report for each key event and sends it at once. press
 * instead collects keys in pressedKeys, and commit packs them, sends only when the report changed,
 * and then clears everything for the next batch. Sends run either on the caller's thread or
 * through a single-thread executor, chosen once at construction.
 */
package com.zenrimex.input;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class KeyboardReport {
    private final boolean sendOnCallerThread;
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Byte 0 is the report id and is never cleared; byte 2 is never written by this class.
     */
    private final byte[] keyState = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    /**
     * Holds the last report that commit sent, so commit can skip identical reports; setKey never
     * updates it.
     */
    private final byte[] lastSentState = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    /**
     * Holds up to six non-modifier key codes collected by press, with 0 marking a free slot.
     */
    private final int[] pressedKeys = new int[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};

    public KeyboardReport(boolean sendOnCallerThread) {
        this.keyState[0] = (byte) 3;
        this.sendOnCallerThread = sendOnCallerThread;
    }

    public KeyboardReport() {
        this.keyState[0] = (byte) 3;
        this.sendOnCallerThread = false;
    }

    public KeyboardReport(byte reportId) {
        this.keyState[0] = reportId;
        this.sendOnCallerThread = false;
    }

    private final void addPressedKey(int keyCode) {
        // A seventh key finds no free slot and is dropped without notice.
        for (int slot = 0; slot <= 5; slot++) {
            if (this.pressedKeys[slot] == 0) {
                this.pressedKeys[slot] = keyCode;
                return;
            }
        }
    }

    /**
     * Example: press(225), then press(4), then commit sets modifier bit 2, packs 4 into byte 3 and
     * sends. A following commit with no presses finds all key bytes zero, which differs from the
     * last report, so it sends the release.
     */
    public final void commit() {
        int i;
        packPressedKeys();
        int unchanged = 1;
        for (i = 0; i <= 8; i++) {
            unchanged &= this.keyState[i] == this.lastSentState[i] ? 1 : 0;
        }
        // Only send when the report differs from the last one sent
        if (unchanged == 0) {
            send();
            System.arraycopy(this.keyState, 0, this.lastSentState, 0, 9);
        }
        // Clearing starts at byte 1 so the report id survives into the next batch.
        for (i = 1; i <= 8; i++) {
            this.keyState[i] = (byte) 0;
        }
        for (int slot = 0; slot <= 5; slot++) {
            this.pressedKeys[slot] = 0;
        }
    }

    private final boolean applyModifier(int keyCode) {
        // Codes 224, 225, 226 and 227 set bits 1, 2, 4 and 8 of byte 1 and return true; any other
        // code is left for the key slots.
        switch (keyCode) {
            case 224:
                byte[] bArr = this.keyState;
                bArr[1] = (byte) (bArr[1] | ((byte) 1));
                return true;
            case 225:
                bArr = this.keyState;
                bArr[1] = (byte) (bArr[1] | ((byte) 2));
                return true;
            case 226:
                bArr = this.keyState;
                bArr[1] = (byte) (bArr[1] | ((byte) 4));
                return true;
            case 227:
                bArr = this.keyState;
                bArr[1] = (byte) (bArr[1] | ((byte) 8));
                return true;
            default:
                return false;
        }
    }

    private final void packPressedKeys() {
        for (int i = 3; i <= 8; i++) {
            this.keyState[i] = (byte) 0;
        }
        // Non-zero entries are copied in order into consecutive bytes starting at 3, so the packed
        // report has no gaps.
        int slot = 3;
        for (int key = 0; key <= 5; key++) {
            if (this.pressedKeys[key] != 0) {
                this.keyState[slot] = (byte) this.pressedKeys[key];
                slot++;
            }
        }
    }

    public final void handleInput(KeyInput keyInput) {
        if (keyInput.getType() == DeviceInput.DEVICE_TYPE_KEYBOARD) {
            switch (keyInput.getAction()) {
                case DeviceInput.ACTION_DOWN:
                    setKey(keyInput.getValue(), true);
                    return;
                case DeviceInput.ACTION_UP:
                    setKey(keyInput.getValue(), false);
                    return;
                case DeviceInput.ACTION_PAUSE:
                    try {
                        // The pause blocks the calling thread for value milliseconds before the
                        // next input is handled.
                        Thread.sleep((long) keyInput.getValue());
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    public final void press(int keyCode) {
        if (!applyModifier(keyCode)) {
            addPressedKey(keyCode);
        }
    }

    public final void setKey(int keyCode, boolean pressed) {
        int isModifier = 1;
        int slot = 3;
        if (pressed) {
            byte[] bArr;
            switch (keyCode) {
                case 224:
                    bArr = this.keyState;
                    bArr[1] = (byte) (bArr[1] | ((byte) 1));
                    break;
                case 225:
                    bArr = this.keyState;
                    bArr[1] = (byte) (bArr[1] | ((byte) 2));
                    break;
                case 226:
                    bArr = this.keyState;
                    bArr[1] = (byte) (bArr[1] | ((byte) 4));
                    break;
                case 227:
                    bArr = this.keyState;
                    bArr[1] = (byte) (bArr[1] | ((byte) 8));
                    break;
                default:
                    isModifier = 0;
                    break;
            }
            // Non-modifier keys go into the first free or matching key slot
            if (isModifier == 0) {
                while (slot <= 8) {
                    // Matching an existing code keeps a repeated press from filling two slots.
                    // When all six slots are taken, the key is ignored but the report is still
                    // sent.
                    if (this.keyState[slot] == (byte) 0 || this.keyState[slot] == ((byte) keyCode)) {
                        this.keyState[slot] = (byte) keyCode;
                        break;
                    }
                    slot++;
                }
            }
        } else {
            byte[] bArr2;
            switch (keyCode) {
                case 224:
                    bArr2 = this.keyState;
                    // The masks 254, 253, 251 and 247 each clear exactly the bit that the same
                    // code sets on press.
                    bArr2[1] = (byte) (bArr2[1] & ((byte) 254));
                    break;
                case 225:
                    bArr2 = this.keyState;
                    bArr2[1] = (byte) (bArr2[1] & ((byte) 253));
                    break;
                case 226:
                    bArr2 = this.keyState;
                    bArr2[1] = (byte) (bArr2[1] & ((byte) 251));
                    break;
                case 227:
                    bArr2 = this.keyState;
                    bArr2[1] = (byte) (bArr2[1] & ((byte) 247));
                    break;
                default:
                    isModifier = 0;
                    break;
            }
            if (isModifier == 0) {
                while (slot <= 8 && this.keyState[slot] != ((byte) keyCode)) {
                    slot++;
                }
                if (slot <= 8) {
                    // Only the first matching slot is cleared and later slots are not shifted, so
                    // the next press reuses the freed slot.
                    this.keyState[slot] = (byte) 0;
                }
            }
        }
        // Every call sends, even when nothing changed.
        send();
    }

    /**
     * sendOnCallerThread true writes directly on the caller's thread, while false queues a copy
     * for the executor.
     */
    private final void send() {
        byte[] bArr;
        if (this.sendOnCallerThread) {
            try {
                NetworkConnection networkConnection = ConnectionMaintainService.Companion.getCurrentConnection();
                if (networkConnection != null) {
                    networkConnection.write(this.keyState);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Send a snapshot of the report on the executor thread
            bArr = this.keyState;
            // The copy is needed because commit zeroes keyState right after send returns, which
            // could happen before the queued task writes. The single-thread pool also keeps
            // reports in submission order.
            byte[] copyOf = Arrays.copyOf(bArr, bArr.length);
            this.executor.execute(new ReportSendTask(copyOf));
        }
    }
}
