/*
 * Shares one SensorManager and one listener across every SensorBase subclass instance, held in
 * static fields that the first constructor fills. register hooks the shared listener to the
 * instance's sensor and adds the instance to a static list. The listener forwards each event to
 * the callbacks of list entries whose sensor is the event's sensor, compared by reference.
 * releaseAll tears the shared state down so that later construction starts over.
 */
package com.zenrimex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public abstract class SensorBase {
    protected static SensorManager m_SensorManager = null;
    protected static SensorEventListener m_lsn = null;
    protected Sensor m_Sensor;
    protected static ArrayList<SensorBase> m_SensorList = new ArrayList<SensorBase>();
    protected SensorCallback m_callbacks = null;

    abstract public Sensor GetSensor();

    public SensorBase(Context context, SensorCallback callbacks) {
        if (m_SensorManager == null)
            m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (m_lsn == null) {
            m_lsn = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Events for a sensor that no listed instance holds are dropped, and an
                    // instance with null callbacks is skipped.
                    for (int i = 0; i < m_SensorList.size(); i++)
                        if (m_SensorList.get(i).m_Sensor == event.sensor) {
                            if (m_SensorList.get(i).m_callbacks != null)
                                m_SensorList.get(i).m_callbacks.onSensorEvent(event);
                        }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }
        m_callbacks = callbacks;
    }

    public void SetCallbacks(SensorCallback callbacks) {
        m_callbacks = callbacks;
    }

    public boolean register() {
        // The instance joins the dispatch list and hears onRegistered only when the manager
        // accepts the registration at game rate; otherwise nothing changes and false is returned.
        if (m_SensorManager.registerListener(m_lsn, m_Sensor, SensorManager.SENSOR_DELAY_GAME)) {
            m_SensorList.add(this);
            m_callbacks.onRegistered();
            return true;
        } else return false;
    }

    public boolean isRegistered() {
        return m_SensorList.contains(this);
    }

    public void unregister() {
        m_SensorManager.unregisterListener(m_lsn, m_Sensor);
        m_SensorList.remove(this);
        m_callbacks.onUnregistered();
    }

    public static List<Sensor> GetAvailableSensors(Context context) {
        if (m_SensorManager == null) {
            m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // With no cached manager, a temporary one answers the query and is cleared again, so
            // listing sensors leaves no static state behind.
            List<Sensor> liSensor = m_SensorManager.getSensorList(Sensor.TYPE_ALL);
            m_SensorManager = null;
            return liSensor;
        } else
            return m_SensorManager.getSensorList(Sensor.TYPE_ALL);
    }

    public static void releaseAll() {
        for (int i = 0; i < m_SensorList.size(); i++) {
            m_SensorManager.unregisterListener(m_lsn, m_SensorList.get(i).m_Sensor);
            m_SensorList.get(i).m_callbacks = null;
        }
        m_SensorList.clear();
        // Nulling the listener and manager makes the next constructor build fresh ones.
        m_lsn = null;
        m_SensorManager = null;
    }
}
