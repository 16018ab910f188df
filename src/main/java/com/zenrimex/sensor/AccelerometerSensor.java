/*
 * Looks up the default accelerometer through the inherited sensor manager, skipping the lookup
 * when that manager is null, and returns it from GetSensor.
 */
package com.zenrimex.sensor;

import android.content.Context;
import android.hardware.Sensor;

public class AccelerometerSensor extends SensorBase {

	public AccelerometerSensor(Context context,SensorCallback Callback) {
		super(context,Callback);
		if(m_SensorManager!=null){
			m_Sensor=m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);	
		}
		
	}
	public Sensor GetSensor(){
		return m_Sensor;
	}
}
