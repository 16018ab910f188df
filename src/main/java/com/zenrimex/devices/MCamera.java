/*
 * Drives a remote camera by sending three-byte packets over the shared connection in
 * ConnectionMaintainService.m_inet: byte 0 is the fixed header 0x21, byte 1 a command code and
 * byte 2 its argument. Control methods fill one reusable buffer and pass it to sendCommand, which
 * sends without waiting for a reply. The three query methods send the same buffer themselves and
 * then read a reply. They return -1, false or null when there is no connection or an IOException
 * occurs.
 */
package com.zenrimex.devices;

import android.util.Log;

import com.zenrimex.vipportable.ConnectionMaintainService;
import com.zenrimex.vipportable.HelperClass;

import java.io.IOException;

public class MCamera
{

    /**
     * Command codes for byte 1: codes 0 to 7 are sent without a reply, and codes 8 to 10 are
     * answered by the query methods below.
     */
    static final byte CONTROL_PAN = 0;
    static final byte CONTROL_TILT = 1;
    static final byte CONTROL_ZOOM = 2;
    static final byte CONTROL_SAVE_PRESET = 3;
    static final byte CONTROL_LOAD_PRESET = 4;
    static final byte CONTROL_CALL = 5;
    static final byte CONTROL_HANGUP = 6;
    static final byte CONTROL_ACCEPT_CALL = 7;
    static final byte GET_DEVICES_COUNT = 8;
    static final byte GET_DEVICE_FRIENDLY_NAME = 9;
    static final byte CONTROL_SELECT_DEVICE = 10;

    /**
     * Every method reuses this one buffer. Each sets byte 1, and usually byte 2, just before
     * sending, so a byte it does not set keeps its previous value.
     */
    private byte[] data = new byte[3];


    public MCamera()
    {
        data[0] = 0x21;
        data[1] = 0x00;
        data[2] = 0x00;
    }

    public void pan(byte b)
    {
        data[1] = CONTROL_PAN;
        data[2] = b;
        sendCommand();
    }

    public void panLeft()
    {
        data[1] = CONTROL_PAN;
        data[2] = 1;
        sendCommand();
    }

    public void panRight()
    {
        data[1] = CONTROL_PAN;
        data[2] = -1;
        sendCommand();
    }

    public void tilt(byte b)
    {
        data[1] = CONTROL_TILT;
        data[2] = b;
        sendCommand();
    }

    public void tiltUp()
    {
        data[1] = CONTROL_TILT;
        data[2] = 1;
        sendCommand();
    }

    public void tiltDown()
    {
        data[1] = CONTROL_TILT;
        data[2] = -1;
        sendCommand();
    }

    public void zoom(byte b)
    {
        data[1] = CONTROL_ZOOM;
        data[2] = b;
        sendCommand();
    }

    public void zoomIn()
    {
        data[1] = CONTROL_ZOOM;
        data[2] = 1;
        sendCommand();
    }

    public void zoomOut()
    {
        data[1] = CONTROL_ZOOM;
        data[2] = -1;
        sendCommand();
    }

    public void savePreset(byte b)
    {
        data[1] = CONTROL_SAVE_PRESET;
        data[2] = b;
        sendCommand();
    }

    public void loadPreset(byte b)
    {
        data[1] = CONTROL_LOAD_PRESET;
        data[2] = b;
        sendCommand();
    }

    /**
     * Sets only the command byte, so byte 2 carries whatever argument the previous command left,
     * for example a preset number after loadPreset.
     */
    public void call()
    {
        data[1] = CONTROL_CALL;
        sendCommand();
    }

    public void hangup()
    {
        data[1] = CONTROL_HANGUP;
        sendCommand();
    }

    public void acceptCall()
    {
        data[1] = CONTROL_ACCEPT_CALL;
        sendCommand();
    }

    public int getDeviceCount()
    {
        // Stays -1 when there is no connection, when the send or read throws, or when the reply is
        // empty.
        int count = -1;

        data[1] = GET_DEVICES_COUNT;

        // Byte 2 is not reset here either, so the previous command's argument is sent along with
        // this request.
        byte[] bCount = new byte[4];
        try
        {
            if (ConnectionMaintainService.m_inet == null)
                throw new IOException("Not connected");
            ConnectionMaintainService.m_inet.send(data);
            if (ConnectionMaintainService.m_inet.recv(bCount) > 0)
            {
                count = HelperClass.byteArrayToInt(bCount, 0);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }


        Log.e("ass111", "getDeviceCount: " + count);


        return count;

    }

    public boolean setDesiredDevicePosition(int position)
    {
        boolean ret = false;


        data[1] = CONTROL_SELECT_DEVICE;
        // The cast keeps only the low eight bits, so position 200 is sent as -56 and 256 as 0.
        data[2] = (byte) position;

        byte bRet[] = new byte[1];
        try
        {
            if (ConnectionMaintainService.m_inet == null)
                throw new IOException("Not connected");
            ConnectionMaintainService.m_inet.send(data);
            if (ConnectionMaintainService.m_inet.recv(bRet) > 0)
            {
                // Any other reply byte, or no reply at all, leaves the result false.
                if (bRet[0] == 0 || bRet[0] == 1)
                    ret = true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }


        Log.e("ass111", "SetDesiredDevicePosition: " + ret);
        return ret;

    }

    public String getDeviceFriendlyName(int position)
    {
        String friendlyName = null;

        data[1] = GET_DEVICE_FRIENDLY_NAME;
        data[2] = (byte) position;

        // Holds up to 522 bytes of UTF-16LE text, which is at most 261 characters.
        byte[] bName = new byte[522];
        try
        {
            if (ConnectionMaintainService.m_inet == null)
                throw new IOException("Not connected");
            ConnectionMaintainService.m_inet.send(data);
            int len = ConnectionMaintainService.m_inet.recv(bName);
            // A reply of 0 or 1 byte gives an empty string, and an exception or a missing
            // connection gives null. A 10-byte reply decodes to 5 characters.
            if (len > 1)
            {
                friendlyName = new String(bName, 0, len, "UTF-16LE");
                Log.e("ass111", "getDeviceFriendlyName: " + len + ", " + friendlyName);
            }
            else
                friendlyName = "";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return friendlyName;
    }


    private void sendCommand()
    {
        // Skips sending when there is no connection. The query methods treat this as a failed read.
        if (ConnectionMaintainService.m_inet != null)
        {
            try
            {
                ConnectionMaintainService.m_inet.send(data);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void sendInput(CameraInput cInput)
    {
        // Only key type 0 is handled, so other key types and any action other than the three below
        // send nothing.
        if (cInput.keyType == 0)
        {
            switch (cInput.action)
            {
                // CameraInput's action codes equal the CONTROL_ codes here, and the int value is
                // cut to a byte, so 300 is sent as 44.
                case CameraInput.ACTION_PAN:
                    data[1] = CONTROL_PAN;
                    data[2] = (byte) cInput.value;
                    sendCommand();
                    break;
                case CameraInput.ACTION_TILT:
                    data[1] = CONTROL_TILT;
                    data[2] = (byte) cInput.value;
                    sendCommand();
                    break;
                case CameraInput.ACTION_ZOOM:
                    data[1] = CONTROL_ZOOM;
                    data[2] = (byte) cInput.value;
                    sendCommand();
                    break;
            }
        }
    }

}
