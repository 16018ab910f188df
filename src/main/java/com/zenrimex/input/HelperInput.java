package com.zenrimex.input;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class HelperInput extends DeviceInput {
    public int value;

    public HelperInput(int v){
        // value becomes byte 1 of the helper-device packet and selects the command.
        deviceType = DEVICE_TYPE_HELPERDEVICE;
        value = v;
    }

    public HelperInput() {
        deviceType = DEVICE_TYPE_HELPERDEVICE;
    }

    public int getHelperKey() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Helper " + value;
    }

    @Override
    public void writeXml(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "helperDeviceInput");
        xmlSerializer.startTag("", "value");
        xmlSerializer.text(Integer.toString(this.value));
        xmlSerializer.endTag("", "value");
        xmlSerializer.endTag("", "helperDeviceInput");
    }
}
