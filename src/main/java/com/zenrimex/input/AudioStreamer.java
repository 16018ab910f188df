package com.zenrimex.devices;

import android.util.Log;

import com.zenrimex.vipportable.ConnectionMaintainService;
import com.zenrimex.vipportable.HelperClass;

import java.io.IOException;

/**
 * Sends six-byte volume packets: byte 0 is the fixed header 0x22, byte 1 the command, bytes 2 to 5
 * the float payload used only by setVolume.
 */
public class Audio {


    static final byte GET_VOLUME = 0;
    static final byte SET_VOLUME = 1;

    private byte[] data = new byte[6];


    public Audio() {
        for (int i = 0; i < 6; i++)
            data[i] = 0x00;
        data[0] = 0x22;
    }


    public float getVolume() {
        float volume = -1;
        data[1] = GET_VOLUME;

        // The reply must be exactly four bytes, decoded as a float by HelperClass.byte2float.
        byte[] bvolume = new byte[4];
        try {
            ConnectionMaintainService.m_inet.send(data);
            if (ConnectionMaintainService.m_inet.recv(bvolume) > 0) {
                volume = HelperClass.byte2float(bvolume, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e("ass111", "getVolume: " + volume);

        // Returns -1 when the send fails or nothing is received, so callers must treat negative
        // values as failure.
        return volume;
    }

    public void setVolume(float volume) {
        data[1] = SET_VOLUME;

        int intVolume = Float.floatToIntBits(volume);

        byte[] bvolume = HelperClass.intToByteArray(intVolume);
        // Copies the four bytes of the float's bit pattern into bytes 2 to 5; getVolume later
        // sends these stale bytes unchanged.
        System.arraycopy(bvolume, 0, data, 2, 4);
        try {
            ConnectionMaintainService.m_inet.send(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
