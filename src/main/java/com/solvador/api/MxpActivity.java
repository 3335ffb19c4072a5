package com.solvador.api;

import android.widget.LinearLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Cordova activity of the engine: keeps the root layout of its views, sends scripts to the page and
 * hands runtime-permission answers to the plugin call that waits for them.
 */
public class MxpActivity extends CordovaActivity {

	protected LinearLayout rootLayout;

	private CordovaPlugin permissionPlugin;
	private String permissionAction;
	private JSONArray permissionArgs;
	private CallbackContext permissionCallback;

	public LinearLayout getRootLayout() {
		return rootLayout;
	}

	/**
	 * Runs the script in the current page through the bridge.
	 */
	public void sendJavascript(String javascript) {
		if (appView != null) {
			appView.sendJavascript(javascript);
		}
	}

	/**
	 * Keeps the plugin call that waits for the answer of the permission request made next.
	 */
	public void setRequestPermissionsResult(CordovaPlugin plugin, String action, JSONArray args, CallbackContext callbackContext) {
		// Call this before making the permission request; a later call replaces what is kept here.
		permissionPlugin = plugin;
		permissionAction = action;
		permissionArgs = args;
		permissionCallback = callbackContext;
	}

	/**
	 * Cordova's own dispatch runs first. The kept plugin is cleared before it is called, so one
	 * answer reaches it once. Only a plugin that implements MXPCordovaPlugin gets the kept action,
	 * args and callback.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CordovaPlugin plugin = permissionPlugin;
		permissionPlugin = null;
		if (plugin instanceof MXPCordovaPlugin) {
			((MXPCordovaPlugin) plugin).onRequestPermissionsResult(requestCode, permissions, grantResults,
					permissionAction, permissionArgs, permissionCallback);
		}
	}
}
