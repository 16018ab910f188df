/*
 * Binds the base sensor wrapper to the device's default gravity sensor, looked up only when the
 * inherited sensor manager exists.
 */
package com.zenrimex.sensor;

import android.content.Context;
import android.hardware.Sensor;

public class GravitySensor extends SensorBase
{

	public GravitySensor(Context c, SensorCallback cb)
	{
		super(c, cb);
		if(m_SensorManager!=null)
			m_Sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		
	}
	
	@Override
	public Sensor GetSensor()
	{
		
		return m_Sensor;
	}
}
