/*
 * Describes one camera action as a key type, an action code and a signed value, built on
 * DeviceInput with the device type fixed to the camera. writeXml saves the three fields as child
 * elements, and toString turns them into a readable label. MCamera.sendInput sends the same fields
 * as pan, tilt or zoom commands.
 */
package com.zenrimex.input;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class CameraInput extends DeviceInput
{

    /**
     * Action codes that MCamera.sendInput maps onto its pan, tilt and zoom command codes, which
     * have the same values.
     */
    public static final byte ACTION_PAN = 0;
    public static final byte ACTION_TILT = 1;
    public static final byte ACTION_ZOOM = 2;

    public int keyType;
    public int action;
    public int value;

    /**
     * Leaves all three fields at 0, which toString renders as "Camera Stop panning".
     */
    public CameraInput()
    {
        super();
        deviceType = DEVICE_TYPE_CAMERA;
    }

    public CameraInput(int keyType, int action, int value)
    {
        super();
        this.deviceType = DEVICE_TYPE_CAMERA;
        this.keyType = keyType;
        this.action = action;
        this.value = value;
    }

    public int getKeyType()
    {
        return keyType;
    }

    public void setKeyType(int keyType)
    {
        this.keyType = keyType;
    }

    public int getAction()
    {
        return action;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public void writeXml(XmlSerializer xmlSerializer) throws IOException
    {
        xmlSerializer.startTag("", "cameraInput");
        {
            xmlSerializer.startTag("", "keyType");
            xmlSerializer.text(Integer.toString(keyType));
            xmlSerializer.endTag("", "keyType");

            xmlSerializer.startTag("", "action");
            xmlSerializer.text(Integer.toString(action));
            xmlSerializer.endTag("", "action");

            xmlSerializer.startTag("", "value");
            xmlSerializer.text(Integer.toString(value));
            xmlSerializer.endTag("", "value");
        }
        xmlSerializer.endTag("", "cameraInput");
    }

    @Override
    public String toString()
    {
        String sDeviceType = "Camera";
        String sAction = "";
        // Only key type 0 gets a label, and only the sign of value matters, so values 5 and 1 both
        // read as panning right for ACTION_PAN. Any other key type or action returns "Camera "
        // with a trailing space.
        if (keyType == 0)
        {
            switch (action)
            {
                case ACTION_PAN:
                    if (value > 0)
                    {
                        sAction = "Start panning to the right";
                    } else if (value < 0)
                    {
                        sAction = "Start panning to the left";
                    } else
                    {
                        sAction = "Stop panning";
                    }
                    break;
                case ACTION_TILT:
                    if (value > 0)
                    {
                        sAction = "Start tilting up";
                    } else if (value < 0)
                    {
                        sAction = "Start tilting down";
                    } else
                    {
                        sAction = "Stop tilting";
                    }
                    break;
                case ACTION_ZOOM:
                    if (value > 0)
                    {
                        sAction = "zoom-in";
                    } else if (value < 0)
                    {
                        sAction = "zoom-out";
                    } else
                    {
                        sAction = "Stop zoom";
                    }
                    break;
            }
        }
        return sDeviceType + " " + sAction;

    }
}
