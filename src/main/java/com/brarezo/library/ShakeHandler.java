/*
 * Turns accelerometer readings into onShake callbacks for a subclass. resume registers with the
 * sensor service at game rate and throws UnsupportedOperationException when there is no service or
 * registration fails; pause unregisters. Readings are sampled no more than once per 100 ms. A
 * sample counts as forceful when its scaled change exceeds 800. Three forceful samples, each
 * within 500 ms of the last, fire onShake, but only once 800 ms have passed since the previous
 * shake.
 */
package com.brarezo.library;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class ShakeHandler implements SensorEventListener {
	private static final int SHAKE_TIMEOUT = 500;
	private static final int SHAKE_DURATION = 800;
	private static final int SHAKE_COUNT = 3;
	
	private SensorManager m_sensorMgr;
	private float m_lastX=-1.0f, m_lastY=-1.0f, m_lastZ=-1.0f;
	private long m_lastForce;
	private int m_shakeCount = 0;
	private long m_lastShake;
	private long m_lastTime;
	private static final int FORCE_THRESHOLD = 800;
	private static final int TIME_THRESHOLD = 100;
	
	public void pause(Context context) {
		if (m_sensorMgr != null) {
            m_sensorMgr.unregisterListener(this);
            m_sensorMgr = null;
        }
	}

	public void resume(Context context) {
        //Start listening for accelerometer events
		m_sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (m_sensorMgr == null) {
            throw new UnsupportedOperationException("Sensors not supported");
        }
        
        boolean supported = m_sensorMgr.registerListener(this,
                m_sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        
        if (!supported) {
            m_sensorMgr.unregisterListener(this);
            throw new UnsupportedOperationException("Accelerometer not supported");
        }
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	protected abstract void onShake();

	public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            long now = System.currentTimeMillis();

            // Forceful samples more than 500 ms apart do not add up, so the count restarts.
            if ((now - m_lastForce) > SHAKE_TIMEOUT) {
                m_shakeCount = 0;
            }

            // On the first event m_lastTime is 0, so diff is the whole clock value and speed is
            // near zero; that sample only seeds the stored axes.
            if ((now - m_lastTime) > TIME_THRESHOLD) {
                long diff = now - m_lastTime;
                // Speed is the change in the sum of the three axes per millisecond times 10000;
                // for example a sum going from 9.8 to 22 over 120 ms gives 12.2 / 120 * 10000 ≈
                // 1017, which is above 800.
                float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - m_lastX - m_lastY - m_lastZ) / diff * 10000;
                if (speed > FORCE_THRESHOLD) {
                    // Within the 800 ms cooldown the count keeps growing, so the next forceful
                    // sample after the cooldown fires at once, provided it comes within 500 ms of
                    // the previous one.
                    if ((++m_shakeCount >= SHAKE_COUNT) && (now - m_lastShake > SHAKE_DURATION)) {
                        m_lastShake = now;
                        m_shakeCount = 0;
                        onShake();
                    }
                    m_lastForce = now;
                }
                m_lastTime = now;
                m_lastX = event.values[0];
                m_lastY = event.values[1];
                m_lastZ = event.values[2];
            }
        }
	}
}
