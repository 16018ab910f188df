/*
 * Callback interface told when a sensor registers, on each sensor event, and when it unregisters.
 */
package com.zenrimex.sensor;

import android.hardware.SensorEvent;

public interface SensorCallback{
	public void onRegistered();
	
	public void onSensorEvent(SensorEvent event); // catch sensor event

	public void onUnregistered();
	
}
