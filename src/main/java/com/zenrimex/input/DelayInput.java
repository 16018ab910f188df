package com.zenrimex.input;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * A pause of delayMs milliseconds between the inputs around it.
 */
public class DelayInput extends DeviceInput {
    private long delayMs;

    public DelayInput(long delayMs) {
        deviceType = DEVICE_TYPE_DELAY;
        this.delayMs = delayMs;
    }

    public long getDelayMs() {
        return delayMs;
    }

    @Override
    public String toString() {
        return "Delay " + delayMs + " ms";
    }

    @Override
    public void writeXml(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "delayInput");
        xmlSerializer.text(Long.toString(this.delayMs));
        xmlSerializer.endTag("", "delayInput");
    }
}
