/*
 * Pairs a camera's friendly name with its device path in public mutable fields.
 */
package com.zenrimex.devices;

public class CameraData
{

    public String friendlyName;
    public String devicePath;

    public CameraData(String friendlyName, String devicePath)
    {
        this.friendlyName = friendlyName;
        this.devicePath = devicePath;
    }
}
