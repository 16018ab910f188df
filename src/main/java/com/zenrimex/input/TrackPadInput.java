/*
 * Describes one trackpad event as three ints, key type, action and value, for PointerSender to act
 * on. It also provides a readable label and XML serialization.
 */
package com.zenrimex.input;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class TrackPadInput extends DeviceInput {
    public static final Companion Companion = new Companion();
    private int action;
    private int keyType;
    private int value;

    public static final class Companion {
        private Companion() {
        }
    }

    public TrackPadInput() {
        // Both constructors tag the instance with DEVICE_TYPE_TRACKPAD; this one leaves all three
        // fields at 0.
        setType(DEVICE_TYPE_TRACKPAD);
    }

    public TrackPadInput(int keyType, int action, int value) {
        setType(DEVICE_TYPE_TRACKPAD);
        this.keyType = keyType;
        this.action = action;
        this.value = value;
    }

    public final int getAction() {
        return this.action;
    }

    public final int getKeyType() {
        return this.keyType;
    }

    public final int getValue() {
        return this.value;
    }

    public final void setAction(int action) {
        this.action = action;
    }

    public final void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        String str = "";
        String str2 = "";
        if (this.keyType == 0) {
            // Action 0 reads as Down and any other action as Up. For example, keyType 0, action 0
            // and value 2 give "Mouse Down right", while a keyType other than 0 gives "Mouse"
            // followed by two spaces.
            str2 = this.action == 0 ? "Down" : "Up";
            switch (this.value) {
                case 0:
                    str = "left";
                    break;
                case 1:
                    str = "middle";
                    break;
                case 2:
                    str = "right";
                    break;
                default:
                    break;
            }
        }
        return "Mouse " + str2 + ' ' + str;
    }

    @Override
    public void writeXml(XmlSerializer xmlSerializer) throws IOException {
        // Writes a trackPadInput element with keyType, action and value children in that order,
        // each holding its decimal number, all in the empty namespace.
        xmlSerializer.startTag("", "trackPadInput");
        xmlSerializer.startTag("", "keyType");
        xmlSerializer.text(Integer.toString(this.keyType));
        xmlSerializer.endTag("", "keyType");
        xmlSerializer.startTag("", "action");
        xmlSerializer.text(Integer.toString(this.action));
        xmlSerializer.endTag("", "action");
        xmlSerializer.startTag("", "value");
        xmlSerializer.text(Integer.toString(this.value));
        xmlSerializer.endTag("", "value");
        xmlSerializer.endTag("", "trackPadInput");
    }
}
