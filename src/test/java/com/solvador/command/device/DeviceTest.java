/*
 * Calls the Device service through the bridge after the setup gives the device a fixed Android id,
 * a phone number and one signing signature. It checks the device info, the package certificate
 * hash and the web cache clearing. It also checks the phone permission flow: the info waits for
 * the user's answer and carries the telephony part only when granted. Shake events come from a
 * shadowed accelerometer until shaking is turned off. The one static setting a test changes is put
 * back after each test.
 */
package com.solvador.command.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

/**
 * The Device service as the page calls it, on a device with an id, a phone line, a signed app and
 * an accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private AppBridge app;

	@Before
	public void start() throws Exception {
		app = AppBridge.start();
		// These fixed values are what the uuid, the phone number and the certificate hash
		// assertions below expect.
		Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7081");
		shadowOf((TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
		SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
		shadowOf(signing).setSignatures(new Signature[] { new Signature("cafe") });
		// The signature is set on the package info the package manager hands out, so the service
		// reads it as the app's signing info.
		shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo(app.activity.getPackageName()).signingInfo = signing;
	}

	@After
	public void restore() {
		// The field is static and outlives a test, so the "none" one test sets would otherwise
		// carry into the next.
		MxpBaseProperties.telephonyRequestUserPermission = "";
	}

	private static JSONObject result(String messages, String callbackId) throws Exception {
		// Skips past "S01 ", the id and one space, hence the 5 added to the id's length: for "S01
		// Device1 {...}" the start moves 7 + 5 = 12 characters, to the brace.
		return new JSONObject(messages.substring(messages.indexOf("S01 " + callbackId + " ") + callbackId.length() + 5));
	}

	@Test
	public void answersDeviceInfoCertHashAndClearsTheCache() throws Exception {
		JSONObject info = result(app.call("Device", "getDeviceInfo", "[]"), "Device1");
		assertEquals("1a2b3c4d5e6f7081", info.getString("uuid"));
		assertEquals("android", info.getJSONObject("Platform").getString("name"));
		assertEquals("01012345678", info.getJSONObject("Telephony").getString("phoneNumber"));
		// The expected hash follows from the single "cafe" signature set in start.
		assertEquals("03346f0e7990de2423a3bca5335bf92cdc0bd14bef2206b87c63f18a1e996c52",
				result(app.call("Device", "getPackageCertHash", "[]"), "Device2").getString("hash"));
		assertTrue(app.call("Device", "clearWebCache", "[]").contains("S01 Device3 sOK"));
		// The service's clear call reaches the activity's web view, which the shadow records.
		assertTrue(shadowOf(app.activity.getAppView()).wasClearCacheCalled());
	}

	@Test
	public void asksForThePhonePermissionsBeforeTheTelephonyInfo() throws Exception {
		// A null answer means nothing is sent yet: the call waits for the permission request with
		// code 119901, whose result below carries one grant for each of the two requested
		// permissions.
		assertNull(app.call("Device", "getDeviceInfoWithPermission", "[]"));
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		assertEquals(119901, request.requestCode);
		shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// The deferred answer comes out of the bridge's pending messages, with the phone number
		// now readable.
		assertEquals("01012345678", result(app.messages(), "Device1").getJSONObject("Telephony").getString("phoneNumber"));
	}

	@Test
	public void leavesTheTelephonyInfoOutWhenRefusedOrNotAsked() throws Exception {
		assertNull(app.call("Device", "getDeviceInfoWithPermission", "[]"));
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		// Refused permissions still produce an answer, only without the Telephony object.
		assertFalse(result(app.messages(), "Device1").has("Telephony"));

		MxpBaseProperties.telephonyRequestUserPermission = "none";
		// With the setting "none" the service answers at once without telephony and without asking
		// again, which the unchanged last request proves.
		assertFalse(result(app.call("Device", "getDeviceInfoWithPermission", "[]"), "Device2").has("Telephony"));
		assertSame(request, shadowOf(app.activity).getLastRequestedPermission());
	}

	@Test
	public void firesShakesUntilDisabled() throws Exception {
		SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// A z reading of 30 is enough for the service to count one shake.
		float[] shake = { 0, 0, 30 };

		app.call("Device", "setDeviceShakeEnabled", "[true]");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shake).setTimestamp(1).build());
		// The shake reaches the page as a message event with false as its argument.
		assertTrue(app.messages().contains("Mxp.fireMessageEvent('deviceshake', false);"));

		app.call("Device", "setDeviceShakeEnabled", "[false]");
		// Turning shaking off unregisters the service's sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
