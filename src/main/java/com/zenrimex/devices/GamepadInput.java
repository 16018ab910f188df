package com.zenrimex.devices;

public class GamepadInput extends Input {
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

    public GamepadInput(int char_type,int acting,int v){
        // Sets the discriminator for this kind of input; type picks which gamepad field value
        // updates, and action matters only for buttons and ACTION_PAUSE.
        deviceType = DEVICE_TYPE_GAMEPAD;
        type = char_type;
        action = acting;
        value = v;
    }

    /**
     * action is left at 0, which equals ACTION_DOWN, so ZenrimexGamePad.sendInput always sends
     * inputs built this way.
     */
    public GamepadInput(int char_type,int v){
        deviceType = DEVICE_TYPE_GAMEPAD;
        type = char_type;
        value = v;
    }


}
