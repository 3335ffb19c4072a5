/*
 * Starts the launcher activity under Robolectric through AppBridge before each test, then checks
 * the page the web view loads first, the class of the engine's plugin manager, a bridge call that
 * succeeds and one that fails, the handling of a link to a package file, and the delivery of a
 * permission answer to the plugin recorded as asking.
 */
package com.solvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solvador.api.MXPCordovaPlugin;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as Android makes it: the start page, the engine's plugin manager and a bridge call.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private AppBridge app;
	private MXPBaseActivity activity;

	@Before
	public void start() throws Exception {
		app = AppBridge.start();
		activity = app.activity;
	}

	@Test
	public void startsThePageThroughTheEnginePluginManager() throws Exception {
		MXPWebView view = activity.getAppView();
		assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getCordovaWebView().getPluginManager() instanceof com.solvador.api.PluginManager);
		// AppBridge numbers callback ids per bridge as service plus a counter starting at 1, so
		// the first call here answers as "Logger1". S01 marks a result.
		assertTrue(app.call("Logger", "readEntries", "[]").contains("S01 Logger1 "));
	}

	@Test
	public void refusesAnUnknownService() throws Exception {
		// a service hybridapp.xml disables: BPushNotificationTest.refusedWhenNotEnabled
		assertTrue(app.call("NoSuchService", "any", "[]").contains("F02 NoSuchService1"));
	}

	@Test
	public void opensALinkedPackageInTheInstaller() throws Exception {
		File apk = new File(activity.getFilesDir(), "www/app.apk");
		apk.getParentFile().mkdirs();
		// An empty file is enough, since only its path under the files directory matters to the
		// URL handling.
		apk.createNewFile();
		MXPWebView view = activity.getAppView();
		// True means the web view does not load the URL itself.
		assertTrue(view.getSystemWebViewClient().shouldOverrideUrlLoading(view, Uri.fromFile(apk).toString()));
		// the file goes to the installer through the app's file provider
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals("content://kr.ac.zenbebex.kulhouse.auth.fileprovider/files/www/app.apk", installer.getData().toString());
	}

	/**
	 * Records what the MXPCordovaPlugin overload receives, so the test can compare each value with
	 * what was registered.
	 */
	static class AskingPlugin extends CordovaPlugin implements MXPCordovaPlugin {
		String action;
		JSONArray args;
		CallbackContext callbackContext;
		int[] grantResults;

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
				JSONArray args, CallbackContext callbackContext) {
			this.action = action;
			this.args = args;
			this.callbackContext = callbackContext;
			this.grantResults = grantResults;
		}
	}

	@Test
	public void handsThePermissionAnswerToThePluginThatAsked() {
		AskingPlugin plugin = new AskingPlugin();
		JSONArray args = new JSONArray().put("x");
		CallbackContext callbackContext = new CallbackContext("cb", activity.getAppView().getCordovaWebView());
		// The plugin and its pending call must be registered before the result arrives. The
		// assertions check that the same action, args and context objects come back.
		activity.setRequestPermissionsResult(plugin, "act", args, callbackContext);
		activity.onRequestPermissionsResult(7, new String[] { "p" }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("act", plugin.action);
		assertSame(args, plugin.args);
		assertSame(callbackContext, plugin.callbackContext);
		assertEquals(PackageManager.PERMISSION_GRANTED, plugin.grantResults[0]);
	}
}
