/*
 * Checks the Accelerometer plugin against Robolectric's shadow sensor manager. Each test registers
 * a shadow accelerometer, starts the plugin through the bridge, then pushes sensor events to the
 * registered listeners and reads the queued messages. A reading reaches the page only between
 * start and stop, and start with no sensor fails.
 */
package com.solvador.plugins;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AccelListenerTest {

	@Test
	public void sendsReadingsFromStartToStop() throws Exception {
		AppBridge app = AppBridge.start();
		SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		// start returns nothing at once; readings arrive later as messages on the same callback
		// id, Accelerometer1.
		assertNull(app.call("Accelerometer", "start", "[]"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).setTimestamp(1).build());
		// Only the prefix up to z is matched, so the fields after the three axes are not pinned
		// down.
		assertTrue(app.messages().contains("S11 Accelerometer1 {\"x\":1,\"y\":2,\"z\":3,"));

		app.call("Accelerometer", "stop", "[]");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 4, 5, 6 }).setTimestamp(2).build());
		// After stop, a new event queues no message at all, so messages() is null.
		assertNull(app.messages());
	}

	@Test
	public void stopsWhileStillStarting() throws Exception {
		AppBridge app = AppBridge.start();
		SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		app.call("Accelerometer", "start", "[]");
		// stop comes right after start, before any reading; the listener must already be gone when
		// the event arrives.
		app.call("Accelerometer", "stop", "[]");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).setTimestamp(1).build());
		assertNull(app.messages());
	}

	@Test
	public void errsWithoutASensor() throws Exception {
		AppBridge app = AppBridge.start();
		// No sensor was added in this test, so start fails at once on its callback with an error
		// whose code is 3.
		assertTrue(app.call("Accelerometer", "start", "[]").contains("F19 Accelerometer1 {\"code\":3,"));
	}
}
