package com.zenrimex.devices;

public class HelperDeviceInput extends Input {
    public byte value;

    public HelperDeviceInput(byte v){
        // value becomes byte 1 of the helper-device packet and selects the command.
        deviceType = DEVICE_TYPE_HELPERDEVICE;
        value = v;
    }
}
