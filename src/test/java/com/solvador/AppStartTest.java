package com.solvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.solvador.api.MXPCordovaPlugin;
import com.solvador.command.MXPWebView;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as Android makes it: the start page, the engine's plugin manager and a bridge call.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private EngineActivity activity;
	private CordovaBridge bridge;
	private int secret;

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
		SystemWebViewEngine engine = (SystemWebViewEngine) activity.getAppView().getCordovaWebView().getEngine();
		Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
		field.setAccessible(true);
		bridge = (CordovaBridge) field.get(engine);
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
	}

	private String call(String service, String action, String args) throws Exception {
		String answer = bridge.jsExec(secret, service, action, service + "1", args);
		shadowOf(Looper.getMainLooper()).idle();
		String later = bridge.jsRetrieveJsMessages(secret, false);
		return answer == null ? later : later == null ? answer : answer + later;
	}

	@Test
	public void startsThePageThroughTheEnginePluginManager() throws Exception {
		MXPWebView view = activity.getAppView();
		assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getCordovaWebView().getPluginManager() instanceof com.solvador.api.PluginManager);
		assertTrue(call("Logger", "readEntries", "[]").contains("S01 Logger1 "));
	}

	@Test
	public void refusesAServiceThatHybridappDisables() throws Exception {
		assertNull(call("Push", "getFCMToken", "[]"));
		assertTrue(call("NoSuchService", "any", "[]").contains("F02 NoSuchService1"));
	}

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
		activity.setRequestPermissionsResult(plugin, "act", args, callbackContext);
		activity.onRequestPermissionsResult(7, new String[] { "p" }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("act", plugin.action);
		assertSame(args, plugin.args);
		assertSame(callbackContext, plugin.callbackContext);
		assertEquals(PackageManager.PERMISSION_GRANTED, plugin.grantResults[0]);
	}
}
