/*
 * Reads the device's default pressure sensor and keeps the latest value. register(true) takes a
 * single reading and then stops listening, while register(false) keeps updating until unregister
 * is called. getPressure returns 0.0 until the first event arrives.
 */
package net.bravidex.darksky;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class Pressure implements SensorEventListener
{
    Sensor sensor;
    SensorManager sensorManager;
    boolean once;
    double pressure;

    public Pressure(Context context)
    {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    public void register(boolean once)
    {
        this.once = once;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregister()
    {
        sensorManager.unregisterListener(this);
    }

    public double getPressure() {
        return pressure;
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        // In one-shot mode the listener is removed before the value is stored, so the value from
        // this event is still kept.
        if(once)
            unregister();
        pressure = event.values[0];
        Log.d("MainActivity", "barometer: " + pressure);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
