/*
 * Points the static patch server URL at a StandInServer, starts the app and calls
 * BAppUpdate.retrievePatchInfo through the bridge. One test checks the answer and the device data
 * sent. The other stops the server first and expects a failure answer.
 */
package com.solvador.command.appUpdate;

import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import kr.ac.zenbebex.kulhouse.stubs.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App patch information from the app patch server (the stand-in), through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BAppUpdateTest {

	/**
	 * The URL is static and shared by every test in the process, so it is saved here and restored
	 * in restore().
	 */
	private final String appPatchServerUrl = MxpBaseProperties.appPatchServerUrl;
	private final StandInServer server = StandInServer.start(0, "appVersion=2.0");

	public BAppUpdateTest() throws Exception {
	}

	@After
	public void restore() {
		MxpBaseProperties.appPatchServerUrl = appPatchServerUrl;
		server.stop();
	}

	@Test
	public void answersWhatTheServerSaysOfTheAppSent() throws Exception {
		// Set before the app starts so the started activity uses this server.
		MxpBaseProperties.appPatchServerUrl = server.url("/app/info");
		AppBridge app = AppBridge.start();
		assertTrue(app.callAndAwait("BAppUpdate", "retrievePatchInfo", "[{\"bodyData\":\"hi\"}]").contains("S01 BAppUpdate1 {\"body\":{\"appPatch\":{\"appId\":\"kr.ac.zenbebex.kulhouse\","
				+ "\"appVersion\":\"2.0\",\"updateRequired\":\"Y\""));
		// The request carries the device fields, and the bridge argument's bodyData arrives as
		// customData.
		assertTrue(server.received().toString().contains("\"platformName\":\"android\",\"platformType\":\"phone\",\"platformVersion\":\"15\","
				+ "\"deviceModel\":\"robolectric\",\"customData\":\"hi\""));
	}

	@Test
	public void answersTheFailureWithoutServer() throws Exception {
		// The server is stopped before its URL is used, so the call reaches nothing and the plugin
		// answers F09 with responseCode 4.
		server.stop();
		MxpBaseProperties.appPatchServerUrl = server.url("/app/info");
		AppBridge app = AppBridge.start();
		assertTrue(app.callAndAwait("BAppUpdate", "retrievePatchInfo", "[{}]").contains("F09 BAppUpdate1 {\"responseCode\":4}"));
	}
}
