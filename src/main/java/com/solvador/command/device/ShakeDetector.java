/*
 * Detects device shakes from the accelerometer and reports each one to the activity's JavaScript
 * as a 'deviceshake' message event. The constructor finds the default accelerometer and registers
 * or unregisters this listener according to its flag, and unregister() stops delivery later. Each
 * reading is scaled to units of g, and a magnitude above 2.7 fires the event unless another fired
 * within the last 500 ms.
 */
package com.solvador.command.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;

public final class ShakeDetector implements SensorEventListener {

    @SuppressLint("StaticFieldLeak")
    private MxpActivity activity;
    private final String tag = "Mobsense";

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Starts at 0, so the first reading over the threshold always fires.
     */
    private long lastShakeTime;


    public ShakeDetector(MxpActivity activity, boolean enable) {
        this.activity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (enable) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Stops the shake events of this detector.
     */
    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // A phone lying still reads about (0, 0, 9.81), which gives a magnitude near 1 g.
            float gravityX = x / SensorManager.GRAVITY_EARTH;
            float gravityY = y / SensorManager.GRAVITY_EARTH;
            float gravityZ = z / SensorManager.GRAVITY_EARTH;
            float threshHold = 2.7f;

            // magnitude of the acceleration in units of g
            float gf = (float) Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);
            if (gf > threshHold) {
                final long threshHoldTime = 500;
                long current = System.currentTimeMillis();
                // After a shake at t=1000, a reading at t=1400 returns here without updating
                // lastShakeTime, so the window is not extended.
                if (lastShakeTime + threshHoldTime > current) {
                    return;
                }

                lastShakeTime = current;
                activity.sendJavascript("Mxp.fireMessageEvent('deviceshake', false);");
                LogUtil.log(tag, "onSensorChanged: Shake 발생");
            }
        }
    }

}
