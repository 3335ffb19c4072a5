/*
 * Checks the Geolocation plugin with location granted. One simulated GPS fix answers both a
 * one-shot getLocation and a watch. Later fixes reach only the watch, and after clearWatch a fix
 * reaches the page no more. The gate test uses clearWatch, whose base answers without needing a
 * fix.
 */
package com.solvador.permission.module;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.solvador.AppBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Geolocation through the bridge: the device's position fixes answered with their coordinates,
 * behind the location permission gate.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoBrokerTest {

	private AppBridge app;

	@Before
	public void start() throws Exception {
		app = AppBridge.start();
	}

	/**
	 * Hands one fix to Robolectric's LocationManager shadow, which passes it to the listeners the
	 * plugin registered.
	 */
	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	@Test
	public void answersWithThePositionAndWatchesIt() throws Exception {
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		app.call("Geolocation", "getLocation", "[true,0]");
		app.call("Geolocation", "addWatch", "[\"w\",true]");
		// This single fix answers both calls: Geolocation1 is the getLocation callback,
		// Geolocation2 the watch.
		fix(37.5665, 126.978);
		String answers = app.messages();
		assertTrue(answers.contains("S01 Geolocation1 {\"latitude\":37.5665,\"longitude\":126.978,"));
		assertTrue(answers.contains("S11 Geolocation2 {\"latitude\":37.5665,\"longitude\":126.978,"));
		// Only the watch callback, Geolocation2, remains to answer this second fix.
		fix(35.1796, 129.0756);
		assertTrue(app.messages().contains("S11 Geolocation2 {\"latitude\":35.1796,\"longitude\":129.0756,"));
		assertTrue(app.call("Geolocation", "clearWatch", "[\"w\"]").contains("S01 Geolocation3"));
		fix(33.4996, 126.5312);
		// No message follows the last fix, so messages() gives null.
		assertNull(app.messages());
	}

	@Test
	public void gateAsksRefusesOrRuns() throws Exception {
		Gates.check(app, "Geolocation", "clearWatch", "[\"x\"]", Gates.setting(app, "geolocation"),
				(messages, started) -> messages.contains("S01 Geolocation"));
	}
}
