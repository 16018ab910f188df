package com.zenrimex.vipportable;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensors share one static manager and one listener; each event is passed to every registered
 * instance whose sensor matches.
 */
public abstract class Zenrimex_Sensor {
    protected static SensorManager m_SensorManager = null;
    protected static SensorEventListener m_lsn = null;
    protected Sensor m_Sensor;
    protected static ArrayList<Zenrimex_Sensor> m_SensorList = new ArrayList<Zenrimex_Sensor>();
    protected SensorCallbacks m_callbacks = null;

    abstract public Sensor GetSensor();

    public Zenrimex_Sensor(Context context, SensorCallbacks callbacks) {
        // The first instance creates the shared manager and listener; later ones reuse them.
        if (m_SensorManager == null)
            m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (m_lsn == null) {
            m_lsn = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    for (int i = 0; i < m_SensorList.size(); i++)
                        if (m_SensorList.get(i).m_Sensor == event.sensor) {
                            if (m_SensorList.get(i).m_callbacks != null)
                                m_SensorList.get(i).m_callbacks.onSensorChanged(event);
                        }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }
        m_callbacks = callbacks;
    }

    public void SetCallbacks(SensorCallbacks callbacks) {
        m_callbacks = callbacks;
    }

    /**
     * The instance is added to the dispatch list only when registration succeeds; callbacks must
     * be set or this throws after registering.
     */
    public boolean RegisterListener() {
        if (m_SensorManager.registerListener(m_lsn, m_Sensor, SensorManager.SENSOR_DELAY_GAME)) {
            m_SensorList.add(this);
            m_callbacks.onRegisterListener();
            return true;
        } else return false;
    }

    public boolean IsActive() {
        return m_SensorList.contains(this);
    }

    public void UnregisterListener() {
        m_SensorManager.unregisterListener(m_lsn, m_Sensor);
        m_SensorList.remove(this);
        m_callbacks.onUnregisterListener();
    }

    public static List<Sensor> GetAvailableSensors(Context context) {
        if (m_SensorManager == null) {
            m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Without a live manager a temporary one is used and cleared again, so a later
            // constructor still sets up the listener.
            List<Sensor> liSensor = m_SensorManager.getSensorList(Sensor.TYPE_ALL);
            m_SensorManager = null;
            return liSensor;
        } else
            return m_SensorManager.getSensorList(Sensor.TYPE_ALL);
    }

    /**
     * Unregisters every active sensor and drops the shared state, so the next instance rebuilds
     * the manager and listener.
     */
    public static void CleanUp() {
        for (int i = 0; i < m_SensorList.size(); i++) {
            m_SensorManager.unregisterListener(m_lsn, m_SensorList.get(i).m_Sensor);
            m_SensorList.get(i).m_callbacks = null;
        }
        m_SensorList.clear();
        m_lsn = null;
        m_SensorManager = null;
    }
}
