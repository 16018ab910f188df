package com.zenrimex.vipportable;

import android.hardware.SensorEvent;

/**
 * Lets a receiver register, handle and unregister sensor listening.
 */
public interface SensorCallbacks{
	public void onRegisterListener();
	
	public void onSensorChanged(SensorEvent event); // catch sensor event

	public void onUnregisterListener();
	
}
