package com.zenrimex.devices;

public class ConsumerDeviceInput extends Input {
    public byte value0;
    public byte value1;

    public ConsumerDeviceInput(byte v0,byte v1){
        deviceType = DEVICE_TYPE_CONSUMERDEVICE;
        // Both bytes are copied straight into bytes 1 and 2 of the consumer-device packet by
        // ZenrimexConsumerDevice.sendInput.
        value0 = v0;
        value1 = v1;
    }
}
