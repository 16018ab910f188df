package com.zenrimex.input;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class GamePadInput extends DeviceInput {
    public int type;
    public static final int KEY_TYPE_POV = 0;
    public static final int KEY_TYPE_BUTTON = 1;
    public static final int KEY_TYPE_LEFTTRIGER = 2;
    public static final int KEY_TYPE_RIGHTTRIGER = 3;
    public static final int KEY_TYPE_LEFTJOYSTICK_X = 4;
    public static final int KEY_TYPE_LEFTJOYSTICK_Y = 5;
    public static final int KEY_TYPE_RIGHTJOYSTICK_X = 6;
    public static final int KEY_TYPE_RIGHTJOYSTICK_Y = 7;
    public int value;
    public int action;

    public GamePadInput(int keyType,int action,int value){
        // Sets the discriminator for this kind of input; type picks which gamepad field value
        // updates, and action matters only for buttons and ACTION_PAUSE.
        deviceType = DEVICE_TYPE_GAMEPAD;
        type = keyType;
        this.action = action;
        this.value = value;
    }

    /**
     * action is left at 0, which equals ACTION_DOWN, so GamepadReport.handleInput always sends
     * inputs built this way.
     */
    public GamePadInput(int keyType,int value){
        deviceType = DEVICE_TYPE_GAMEPAD;
        type = keyType;
        this.value = value;
    }

    public GamePadInput() {
        deviceType = DEVICE_TYPE_GAMEPAD;
    }

    /**
     * The gamepad key type (KEY_TYPE_*); getType() is the device type.
     */
    public int getKeyType() {
        return type;
    }

    public void setKeyType(int keyType) {
        type = keyType;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        String str = action == ACTION_DOWN ? "Down" : action == ACTION_UP ? "Up" : "Pause";
        return "Gamepad " + type + ' ' + str + ' ' + value;
    }

    @Override
    public void writeXml(XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "gamePadInput");
        xmlSerializer.startTag("", "keyType");
        xmlSerializer.text(Integer.toString(this.type));
        xmlSerializer.endTag("", "keyType");
        xmlSerializer.startTag("", "action");
        xmlSerializer.text(Integer.toString(this.action));
        xmlSerializer.endTag("", "action");
        xmlSerializer.startTag("", "value");
        xmlSerializer.text(Integer.toString(this.value));
        xmlSerializer.endTag("", "value");
        xmlSerializer.endTag("", "gamePadInput");
    }
}
