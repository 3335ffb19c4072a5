/*
 * Checks that the Logger plugin answers a permission refusal with code 700 and "Permission
 * denied." on the failing callback. One test turns the static storageEnable off around a
 * readEntries call. The other calls onRequestPermissionsResult directly, with one of two storage
 * permissions denied, and reads the queued bridge messages.
 */
package com.solvador.permission.module;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLoggerTest {

	@Test
	public void refusesTheLogsWhenStorageIsOff() throws Exception {
		AppBridge app = AppBridge.start();
		// Turned back on in finally, because the flag is shared by every test in the process.
		MxpBaseProperties.storageEnable = false;
		try {
			assertTrue(app.call("Logger", "readEntries", "[]").contains("F09 Logger1 {\"code\":700,\"message\":\"Permission denied.\"}"));
		} finally {
			MxpBaseProperties.storageEnable = true;
		}
	}

	@Test
	public void refusesOnceWhenOnePermissionOfSeveralIsDenied() throws Exception {
		AppBridge app = AppBridge.start();
		CordovaWebView webView = app.activity.getAppView().getCordovaWebView();
		((BLogger) webView.getPluginManager().getPlugin("Logger")).onRequestPermissionsResult(119912, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }, "readEntries", new JSONArray(),
				new CallbackContext("Logger9", webView));
		// One denied permission out of two is enough for the failure, sent on the callback id
		// passed in, Logger9.
		assertTrue(app.messages().contains("F09 Logger9 {\"code\":700,\"message\":\"Permission denied.\"}"));
	}
}
