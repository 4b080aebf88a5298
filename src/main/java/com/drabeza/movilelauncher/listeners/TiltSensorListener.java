package com.drabeza.movilelauncher.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer readings into the sideways tilt of the device. The position goes from -1
 * (tilted fully to one side, the x axis pointing down) to 1 (fully to the other), 0 when held
 * upright or lying flat; the velocity is its change per second. Both are handed to the callback on
 * every reading.
 */
public class TiltSensorListener implements SensorEventListener {

    public interface TiltCallback {
        void onTilt(float posX, float velX);
    }

    /**
     * Weight of a new reading in the smoothed position, so sensor noise does not shake the layers.
     */
    private static final float SMOOTHING = 0.2f;
    private static final float NANOS_PER_SECOND = 1000000000f;

    private final TiltCallback callback;
    private float posX;
    /**
     * Time of the last reading in nanoseconds, 0 before the first one.
     */
    private long lastTimestamp;

    public TiltSensorListener(TiltCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        float tilt = event.values[0] / SensorManager.GRAVITY_EARTH;
        tilt = Math.max(-1f, Math.min(1f, tilt));

        float velX = 0f;
        if (lastTimestamp == 0) {
            // The first reading sets the position directly, with no movement.
            posX = tilt;
        } else {
            float newPosX = posX + SMOOTHING * (tilt - posX);
            float seconds = (event.timestamp - lastTimestamp) / NANOS_PER_SECOND;
            if (seconds > 0) {
                velX = (newPosX - posX) / seconds;
            }
            posX = newPosX;
        }
        lastTimestamp = event.timestamp;

        callback.onTilt(posX, velX);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // The tilt does not depend on the accuracy.
    }
}
