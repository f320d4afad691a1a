/*
 * Reports whether something is near the device's proximity sensor: create builds it, start looks
 * up the default sensor and registers for readings, stop unregisters, and each reading updates the
 * near flag before running the caller's Runnable, which can then read sensorReportsNearState.
 */
package com.norvanix.fpwcsapi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Follows the proximity sensor and runs the given Runnable on each reading. Without a sensor it
 * never reports near.
 */
public class WCSProximitySensor implements SensorEventListener {
    private static final String TAG = "WCSProximitySensor";
    /**
     * Run on every reading after the near flag has been updated, so within that call it sees the
     * new state.
     */
    private final Runnable onSensorStateListener;
    private final SensorManager sensorManager;
    /**
     * Null until start and stays null on a device without one; stop checks it, so it can be called
     * either way.
     */
    private Sensor proximitySensor;
    private boolean lastStateReportIsNear = false;

    private WCSProximitySensor(Context context, Runnable sensorStateListener) {
        onSensorStateListener = sensorStateListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static WCSProximitySensor create(Context context, Runnable sensorStateListener) {
        return new WCSProximitySensor(context, sensorStateListener);
    }

    public void start() {
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor == null) {
            Log.d(TAG, "The device has no proximity sensor");
            return;
        }
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this, proximitySensor);
        }
    }

    public boolean sensorReportsNearState() {
        return lastStateReportIsNear;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The reading is a distance in cm; anything below the sensor's maximum range is near.
        lastStateReportIsNear = event.values[0] < proximitySensor.getMaximumRange();
        // Runs on each reading, even when near or far did not change.
        onSensorStateListener.run();
    }
}
