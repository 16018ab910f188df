package com.zenrimex.input;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * A placeholder that sends nothing: a down input of this kind lets the up input at the same index
 * stand in for it.
 */
public class EmptyInput extends DeviceInput {

    public EmptyInput() {
        deviceType = DEVICE_TYPE_EMPTY;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public void writeXml(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "emptyInput");
        xmlSerializer.endTag("", "emptyInput");
    }
}
