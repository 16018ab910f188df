package com.zenrimex.input;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class KeyInput extends  DeviceInput {
    public int value;
    public int action;


    public KeyInput(int action,int value){
        // action is expected to be one of the DeviceInput.ACTION_* codes.
        deviceType = DEVICE_TYPE_KEYBOARD;
        this.action = action;
        this.value = value;
    }

    public KeyInput() {
        deviceType = DEVICE_TYPE_KEYBOARD;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    /**
     * The key's HID usage code, or the pause in milliseconds for ACTION_PAUSE.
     */
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        String str = action == ACTION_DOWN ? "Down" : action == ACTION_UP ? "Up" : "Pause";
        return "Keyboard " + str + ' ' + value;
    }

    @Override
    public void writeXml(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "keyboardInput");
        xmlSerializer.startTag("", "action");
        xmlSerializer.text(Integer.toString(this.action));
        xmlSerializer.endTag("", "action");
        xmlSerializer.startTag("", "value");
        xmlSerializer.text(Integer.toString(this.value));
        xmlSerializer.endTag("", "value");
        xmlSerializer.endTag("", "keyboardInput");
    }
}
