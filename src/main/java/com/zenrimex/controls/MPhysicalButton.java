/*
 * Models a hardware key of the device as a layout control with a key code and two lists of inputs,
 * one for key down and one for key up. serialize writes a physicalButton element with keyCode,
 * downInputs and upInputs children, which are the names LayoutParser.getControlList reads back;
 * getKeyCodeName gives a display label for a key code.
 */
package com.zenrimex.controls;

import android.content.Context;

import com.zenrimex.devices.Input;
import com.zenrimex.vipportable.R;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * a button that represents a real physical button of this device
 */
public class MPhysicalButton extends MControl {
    /**
     * getKeyCodeName names only these two values; any other keyCode is labeled unknown.
     */
    public static final int BUTTON_VOLUME_UP = 0;
    public static final int BUTTON_VOLUME_DOWN = 1;

    /**
     * The default 0 is the same value as BUTTON_VOLUME_UP.
     */
    public int keyCode = 0;

    /**
     * Both lists start empty rather than null, so serialize can write a control that was never
     * filled; getControlList replaces them with the lists parseInput returns.
     */
    public List<Input> downInputs = new ArrayList<>();
    public List<Input> upInputs = new ArrayList<>();

    public MPhysicalButton(Context context) {
        super(context);
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    @Override
    public void serialize(XmlSerializer serializer) throws Exception {
        serializer.startTag("", "physicalButton");
        serializer.startTag("", "keyCode");
        serializer.text(Integer.toString(keyCode));
        serializer.endTag("", "keyCode");

        // An empty list still writes its element, and parseInput reads that back as an empty list.
        serializer.startTag("", "downInputs");
        for (Input in : downInputs) {
            in.serialize(serializer);
        }
        serializer.endTag("", "downInputs");

        serializer.startTag("", "upInputs");
        for (Input in : upInputs) {
            in.serialize(serializer);
        }
        serializer.endTag("", "upInputs");

        serializer.endTag("", "physicalButton");
    }

    /**
     * Example: keyCode 1 gives the volume_down string, and keyCode 5 falls to the default and
     * keeps the unknown string.
     */
    public static String getKeyCodeName(Context context, int keyCode) {
        String name = context.getString(R.string.unknown);
        switch (keyCode) {
            case BUTTON_VOLUME_UP:
                name = context.getString(R.string.volume_up);
                break;
            case BUTTON_VOLUME_DOWN:
                name = context.getString(R.string.volume_down);
                break;
            default:
                break;
        }
        return name;
    }

}
