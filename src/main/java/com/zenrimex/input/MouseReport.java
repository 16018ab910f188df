/*
 * Holds a five-byte mouse report, made of a report id, a button bitmask, X and Y movement and a
 * wheel byte, and writes it to the current connection on send. Setters only change the array, so
 * every value, movement included, stays in place until changed and is resent with each later send.
 * setAll applies all fields and sends in one call.
 */
package com.zenrimex.input;

import android.util.Log;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;

import java.io.IOException;

public final class MouseReport {
    private final byte[] report = new byte[5];

    public MouseReport() {
        int i = 0;
        while (i <= 4) {
            this.report[i] = (byte) 0;
            i++;
        }
        // The default report id is 2; setReportId can replace it.
        this.report[0] = (byte) 2;
    }

    public final void send() {
        // Every send is logged at error level with all five bytes.
        Log.e("try", "send mouse data " + this.report[0] + ", " + this.report[1] + "," + this.report[2] + "," + this.report[3] + "," + this.report[4]);
        try {
            NetworkConnection networkConnection = ConnectionMaintainService.Companion.getCurrentConnection();
            if (networkConnection != null) {
                networkConnection.write(this.report);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void setReportId(byte reportId) {
        this.report[0] = reportId;
    }

    public final void setDelta(byte deltaX, byte deltaY) {
        this.report[2] = deltaX;
        this.report[3] = deltaY;
    }

    public final void setLeftButton(boolean pressed) {
        if (pressed) {
            // Left, right and middle use bits 1, 2 and 4 of byte 1. Each AND mask clears only its
            // own bit, so the other buttons keep their state.
            this.report[1] = (byte) (this.report[1] | ((byte) 1));
            return;
        }
        byte[] bArr = this.report;
        bArr[1] = (byte) (bArr[1] & ((byte) 254));
    }

    public final void setAll(boolean left, boolean middle, boolean right, byte deltaX, byte deltaY, byte wheel) {
        setLeftButton(left);
        setMiddleButton(middle);
        setRightButton(right);
        setDelta(deltaX, deltaY);
        setWheel(wheel);
        send();
    }

    public final void setWheel(byte wheel) {
        this.report[4] = wheel;
    }

    public final void setRightButton(boolean pressed) {
        if (pressed) {
            this.report[1] = (byte) (this.report[1] | ((byte) 2));
            return;
        }
        byte[] bArr = this.report;
        bArr[1] = (byte) (bArr[1] & ((byte) 253));
    }

    public final void setMiddleButton(boolean pressed) {
        if (pressed) {
            this.report[1] = (byte) (this.report[1] | ((byte) 4));
            return;
        }
        byte[] bArr = this.report;
        bArr[1] = (byte) (bArr[1] & ((byte) 251));
    }
}
