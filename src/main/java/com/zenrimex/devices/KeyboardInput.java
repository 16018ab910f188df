package com.zenrimex.devices;

public class KeyboardInput extends  Input {
    public int value;
    public int action;


    public KeyboardInput(int action,int value){
        // action is expected to be one of the Input.ACTION_* codes.
        deviceType = DEVICE_TYPE_KEYBOARD;
        this.action = action;
        this.value = value;
    }
}
