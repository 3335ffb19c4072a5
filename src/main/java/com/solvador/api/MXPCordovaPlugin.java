package com.solvador.api;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * A plugin of the engine: MxpActivity hands a runtime-permission answer back to the plugin that
 * asked, with the call that was waiting for it.
 */
public interface MXPCordovaPlugin {

	/**
	 * Does nothing by default, so a plugin that never asks for permissions need not override it.
	 */
	default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
			JSONArray args, CallbackContext callbackContext) {
	}
}
