package com.zenrimex.vipportable;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Wraps the device's default gyroscope.
 */
public class GyroscopeSensor extends Zenrimex_Sensor
{

	public GyroscopeSensor(Context c, SensorCallbacks cb)
	{
		super(c, cb);
		// The sensor is left unset when no sensor manager is available.
		if(m_SensorManager!=null)
			m_Sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}
	
	@Override
	public Sensor GetSensor()
	{
		return m_Sensor;
	}

}
