/*
 * Reads the device's default pressure sensor and keeps the latest reading. Call register(true) to
 * stop after the first event, or register(false) to keep updating until unregister is called.
 */
package net.bravidex.darksky.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.bravidex.darksky.util.DLog;

public class Pressure implements SensorEventListener {
	public Sensor sensor;
	SensorManager sensorManager;
	boolean once;
	double pressure;

	public Pressure(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
	}

	public void register(boolean once) {
		this.once = once;
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregister() {
		sensorManager.unregisterListener(this);
	}

	public double getPressure() {
		return pressure;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if (once) unregister();
		pressure = event.values[0];
		DLog.d("DarkSky", "barometer: " + pressure);
	}
}
