package com.solvador.api;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Base of the engine's plugins: MxpActivity hands a runtime-permission answer back to the plugin
 * that asked, with the call that was waiting for it.
 */
public abstract class MXPCordovaPlugin extends CordovaPlugin {

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
			JSONArray args, CallbackContext callbackContext) {
	}
}
