/*
 * Base of the serializable input types: it holds a device type code, shares the device and action
 * constants, and requires each subclass to write itself as XML.
 */
package com.zenrimex.input;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

public abstract class DeviceInput implements  Serializable {
    public int deviceType;
    public final static int DEVICE_TYPE_TRACKPAD = 0;
    public final static int DEVICE_TYPE_KEYBOARD = 1;
    public final static int DEVICE_TYPE_GAMEPAD = 2;
    public final static int DEVICE_TYPE_HELPERDEVICE = 3;
    public final static int DEVICE_TYPE_CONSUMERDEVICE = 4;
    public final static int DEVICE_TYPE_CAMERA = 5;
    public final static int DEVICE_TYPE_EMPTY = 6;
    public final static int DEVICE_TYPE_DELAY = 7;
    /**
     * Action codes are a separate set whose values overlap the device type codes, so a number
     * alone does not show which set it belongs to.
     */
    public final static int ACTION_DOWN = 0;
    public final static int ACTION_UP = 1;
    public final static int ACTION_PAUSE = 2;

    public int getType() {
        return deviceType;
    }

    /**
     * Stores any int without checking it against the DEVICE_TYPE_ constants.
     */
    public void setType(int type) {
        deviceType = type;
    }

    /**
     * Writes this input as one element that LayoutRepository.parseInputs reads back.
     */
    public abstract void writeXml(XmlSerializer xmlSerializer) throws IOException;
}
