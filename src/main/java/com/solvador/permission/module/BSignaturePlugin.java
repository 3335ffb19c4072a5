/*
 * Blocks every signature action while MxpBaseProperties.storageEnable is false and replies with
 * the shared PermissionError. Otherwise it hands the action unchanged to the base plugin.
 * Permission results with request code 119910 run the saved action when every entry is granted, or
 * else send that error. All results then go on to the base handler.
 */
package com.solvador.permission.module;

import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionError;
import com.solvador.report.MXPReportHandler;

import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSignaturePlugin extends com.solvador.command.signature.bridge.BSignaturePlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// Unlike the logging gate, no SDK-target check or feature flag applies here; the storage
		// flag alone decides.
		if (!MxpBaseProperties.storageEnable) {
			return sendPermissionError(callbackContext);
		} else {
			return super.execute(action, args, callbackContext);
		}
	}

	// --------------------------------------------------------------------------
	// LOCAL METHODS
	// --------------------------------------------------------------------------

	private static boolean sendPermissionError(CallbackContext callbackContext) {

		JSONObject err = new JSONObject();
		try {
			err.put("code", PermissionError.error.getCode());
			err.put("message", PermissionError.error.getMessage());

		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			e.printStackTrace();
		}
		callbackContext.error(err);

		// True tells the caller the action was handled even though it failed; the error callback
		// carries the result.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
			JSONArray args, CallbackContext callbackContext) {
		if (requestCode == 119910) {
			try {
				// The action runs once, when every entry is granted; otherwise (or with no entries,
				// as when the request is cancelled) one permission error is sent.
				boolean granted = grantResults.length > 0;
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						granted = false;
					}
				}
				if (granted) {
					super.execute(action, args, callbackContext);
				} else {
					sendPermissionError(callbackContext);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Reached for every request code, including ones this class has just handled.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}

}
