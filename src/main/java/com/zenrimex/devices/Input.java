package com.zenrimex.devices;

import java.io.Serializable;

/**
 * deviceType holds one of the DEVICE_TYPE_* codes so a receiver can pick the subclass. The
 * ACTION_* codes are shared by subclasses that carry an action.
 */
public class Input implements  Serializable {
    public int deviceType;
    public final static int DEVICE_TYPE_TRACKPAD = 0;
    public final static int DEVICE_TYPE_KEYBOARD = 1;
    public final static int DEVICE_TYPE_GAMEPAD = 2;
    public final static int DEVICE_TYPE_HELPERDEVICE = 3;
    public final static int DEVICE_TYPE_CONSUMERDEVICE = 4;
    public final static int ACTION_DOWN = 0;
    public final static int ACTION_UP = 1;
    public final static int ACTION_PAUSE = 2;
}
