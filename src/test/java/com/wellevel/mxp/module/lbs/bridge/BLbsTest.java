/*
 * Checks the BLbs bridge actions with Robolectric's location providers and the
 * ShadowPlacesGeocoder, which is fed addresses through add. Fine and coarse location are granted
 * before the app starts, and the LocationManager is kept for simulating positions. locate reports
 * the same position on both the GPS and network providers. Tests cover the current location,
 * address and coordinate lookups, distances, the settings dialog when no provider is on, error
 * codes, a geocoder that returns null, and LbsLocationManager called directly.
 */
package com.wellevel.mxp.module.lbs.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.solvador.AppBridge;
import com.solvador.ShadowPlacesGeocoder;
import com.solvador.api.MxpActivity;
import com.wellevel.mxp.module.lbs.LbsLocationManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Location services through the bridge, with Robolectric's location providers and the geocoder
 * ShadowPlacesGeocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class BLbsTest {

	private AppBridge app;
	private LocationManager locations;

	@Before
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		app = AppBridge.start();
		locations = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A fix reported by the device's providers. */
	private void locate(double latitude, double longitude) {
		// Both providers get the position, so it arrives whichever one the code under test listens
		// to.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			shadowOf(locations).simulateLocation(location);
		}
	}

	private static void assertAnswer(String expected, String got) {
		assertTrue(got, got != null && got.contains(expected));
	}

	@Test
	public void locationIsAnsweredTurnedIntoAnAddressAndMeasured() throws Exception {
		locate(37.5662, 126.9779);
		// The first entry sits at 37.5663, not the asked 37.5662, and retriveAddress is still
		// expected to answer with it.
		ShadowPlacesGeocoder.add(new JSONObject("{latitude:37.5663, longitude:126.9779, SubThoroughfare:'110', Thoroughfare:'Sejong-daero', Locality:'Seoul', CountryCode:'KR'}"));
		ShadowPlacesGeocoder.add(new JSONObject("{latitude:35.1798, longitude:129.075, SubThoroughfare:'1001', Thoroughfare:'Jungang-daero', Locality:'Busan'}"));

		assertAnswer("S01 BLbs1 {\"latitude\":37.5662,\"longitude\":126.9779,\"altitude\":0,\"accuracy\":0}", app.call("BLbs", "getCurrentLocation", "[0]"));
		String address = app.call("BLbs", "retriveAddress", "[{latitude:37.5662, longitude:126.9779}]");
		assertAnswer("S01 BLbs2 {", address);
		assertTrue(address, address.contains("\"Street\":\"Sejong-daero\"") && address.contains("\"SubThoroughfare\":\"110\"")
				&& address.contains("\"City\":\"Seoul\"") && address.contains("\"CountryCode\":\"KR\"") && address.contains("\"PostalCode\":\"Not available\""));
		String coordinate = app.call("BLbs", "retriveCoordinate", "[\"1001 Jungang-daero, Busan\"]");
		assertTrue(coordinate, coordinate.contains("S01 BLbs3 {") && coordinate.contains("\"latitude\":\"35.1798\"") && coordinate.contains("\"longitude\":\"129.075\""));
		// Seoul to Busan gives 324844.15625, the value the test expects from calculateDistance.
		assertAnswer("S01 BLbs4 s324844.15625", app.call("BLbs", "calculateDistance", "[{latitude1:37.5662, longitude1:126.9779, latitude2:35.1798, longitude2:129.075}]"));
		// distanceFrom measures from the last position, set at the start of the test, so it
		// matches calculateDistance; from that same point it is 0.0.
		assertAnswer("S01 BLbs5 s324844.15625", app.call("BLbs", "distanceFrom", "[{latitude:35.1798, longitude:129.075}]"));
		assertAnswer("S01 BLbs6 s0.0", app.call("BLbs", "distanceFrom", "[{latitude:37.5662, longitude:126.9779}]"));
	}

	@Test
	public void withNoProviderOnTheSettingsAreOfferedAndTheCallCompletesAfterThem() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, the call answers with a clearWatch script and opens a dialog
		// offering the location settings.
		assertAnswer("Jnavigator.mlbs.clearWatch()", app.call("BLbs", "getCurrentLocation", "[1]"));
		// Declining the dialog ends the call with code 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertAnswer("F09 BLbs1 {\"code\":1,\"message\":\"Location service is unavailable.\"}", app.messages());

		app.call("BLbs", "getCurrentLocation", "[1]");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((String) shadowOf(dialog).getMessage()).endsWith("needs location services. Turn them on in Settings?"));
		// Accepting the dialog starts the location settings screen for result; idling the main
		// looper runs the work the click posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// The network provider is turned on and a position reported before the settings result
		// arrives. Even a RESULT_CANCELED result then completes the call with that position as
		// BLbs2.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locate(37.5662, 126.9779);
		shadowOf(app.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		String got = "";
		for (long end = System.currentTimeMillis() + 10000; !got.contains("BLbs2") && System.currentTimeMillis() < end; Thread.sleep(20)) {
			String messages = app.messages();
			got += messages == null ? "" : messages;
		}
		assertAnswer("S01 BLbs2 {\"latitude\":37.5662,\"longitude\":126.9779,", got);
	}

	@Test
	public void badParametersUnknownAddressesAndNoFixAnswerTheirErrors() throws Exception {
		assertAnswer("F09 BLbs1 {\"code\":5,\"message\":\"Invalid parameter.\"}", app.call("BLbs", "calculateDistance", "[{latitude1:37.5}]"));
		assertAnswer("F09 BLbs2 {\"code\":2,\"message\":\"Unknown position.\"}", app.call("BLbs", "retriveAddress", "[{latitude:91, longitude:0}]"));
		assertAnswer("F09 BLbs3 {\"code\":2,", app.call("BLbs", "retriveAddress", "[{latitude:37.5, longitude:127}]"));
		assertAnswer("F09 BLbs4 {\"code\":4,\"message\":\"Unknown address.\"}", app.call("BLbs", "retriveCoordinate", "[\"Atlantis\"]"));
		// distanceFrom before any position is reported answers code 2.
		assertAnswer("F09 BLbs5 {\"code\":2,", app.call("BLbs", "distanceFrom", "[{latitude:37.5, longitude:127}]"));
	}

	/** A geocoder with no backend service, which answers null. */
	@Implements(Geocoder.class)
	public static class NoBackendGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return null;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			return null;
		}
	}

	@Test
	@Config(shadows = NoBackendGeocoder.class)
	public void aGeocoderWithoutBackendAnswersUnknownPositionAndAddress() throws Exception {
		assertAnswer("F09 BLbs1 {\"code\":2,\"message\":\"Unknown position.\"}", app.call("BLbs", "retriveAddress", "[{latitude:37.5662, longitude:126.9779}]"));
		assertAnswer("F09 BLbs2 {\"code\":4,\"message\":\"Unknown address.\"}", app.call("BLbs", "retriveCoordinate", "[\"1001 Jungang-daero, Busan\"]"));
	}

	@Test
	public void updatesStartedWithNoProviderOnRegisterNothingAndLaterFixesStillCount() throws Exception {
		// startUpdates is called once with location off and once after it is turned on. The
		// position reported next must still show up in getLastLocation, which is compared with a
		// delta of 0.
		shadowOf(locations).setLocationEnabled(false);
		LbsLocationManager lbs = new LbsLocationManager((MxpActivity) app.activity);
		lbs.startUpdates(3);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(locations).setLocationEnabled(true);
		lbs.startUpdates(3);
		locate(37.5662, 126.9779);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(37.5662, lbs.getLastLocation().getLatitude(), 0);
	}
}
