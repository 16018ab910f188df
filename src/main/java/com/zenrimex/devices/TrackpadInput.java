/*
 * Holds one trackpad sample with button states, x, y and wheel bytes, and the value type that
 * ZenrimexTrackPad.sendInput uses to pick the report.
 */
package com.zenrimex.devices;

/**
 * Trackpad input record; deviceType 0, which ZenrimexKeyboard.sendInput ignores.
 */
public class TrackpadInput extends Input {
    /**
     * Type 0 makes ZenrimexTrackPad.sendInput send a relative mouse report. Type 1 sends an
     * absolute trackpad report with x and y widened to int.
     */
    public static final int VALUE_TYPE_RELATIVE=0;
    public static final int VALUE_TYPE_ABSOLUTE=1;

    protected int value_type;
    protected boolean isLeftDown;
    protected boolean isMiddleDown;
    protected boolean isRightDown;
    protected byte x;
    protected byte y;
    protected byte wheel;

    public TrackpadInput(int value_type, boolean isLeftDown, boolean isMiddleDown,
                         boolean isRightDown, byte x, byte y, byte wheel) {
        this.deviceType = 0;
        this.value_type = value_type;
        this.isLeftDown = isLeftDown;
        this.isMiddleDown = isMiddleDown;
        this.isRightDown = isRightDown;
        this.x = x;
        this.y = y;
        this.wheel = wheel;
    }
}
