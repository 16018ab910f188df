package com.zenrimex.input;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ConsumerInput extends DeviceInput {
    public int value0;
    public int value1;

    public ConsumerInput(int v0,int v1){
        deviceType = DEVICE_TYPE_CONSUMERDEVICE;
        // Both values are copied straight into bytes 1 and 2 of the consumer-device packet by
        // ShortcutSender.applyInput.
        value0 = v0;
        value1 = v1;
    }

    public ConsumerInput() {
        deviceType = DEVICE_TYPE_CONSUMERDEVICE;
    }

    public int getValue0() {
        return value0;
    }

    public void setValue0(int value0) {
        this.value0 = value0;
    }

    public int getValue1() {
        return value1;
    }

    public void setValue1(int value1) {
        this.value1 = value1;
    }

    @Override
    public String toString() {
        return "Consumer " + value0 + ' ' + value1;
    }

    @Override
    public void writeXml(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "consumerDeviceInput");
        xmlSerializer.startTag("", "value0");
        xmlSerializer.text(Integer.toString(this.value0));
        xmlSerializer.endTag("", "value0");
        xmlSerializer.startTag("", "value1");
        xmlSerializer.text(Integer.toString(this.value1));
        xmlSerializer.endTag("", "value1");
        xmlSerializer.endTag("", "consumerDeviceInput");
    }
}
