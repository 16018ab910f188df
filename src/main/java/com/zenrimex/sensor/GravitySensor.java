package com.zenrimex.vipportable;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Wraps the device's default gravity sensor.
 */
public class GravitySensor extends Zenrimex_Sensor
{

	public GravitySensor(Context c, SensorCallbacks cb)
	{
		super(c, cb);
		// The sensor is left unset when no sensor manager is available.
		if(m_SensorManager!=null)
			m_Sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		
	}
	
	@Override
	public Sensor GetSensor()
	{
		
		return m_Sensor;
	}
}
