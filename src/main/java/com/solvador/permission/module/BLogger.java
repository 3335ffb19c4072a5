/*
 * Gates the logging bridge's actions on storage access and finishes permission prompts for it.
 * When isTargetSdk23OrAbove holds and transaction or file logging is switched on in
 * MxpBaseProperties, an action with storageEnable false gets the shared PermissionError instead of
 * reaching the base class. Every other case goes straight to the base execute. Permission results
 * with code 119912 either run the saved action or send that error, and all results then go on to
 * the base handler.
 */
package com.solvador.permission.module;

import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.report.MXPReportHandler;

import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLogger extends com.solvador.log.bridge.BLogger {

	/**
	 * Set from the Cordova activity in initialize, which must run before execute because the
	 * SDK-target check reads it.
	 */
	private MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		activity = (MxpActivity) cordova.getActivity();

		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
			// Example: with both log flags false, the storage flag is never consulted, so the
			// action runs even when storageEnable is false.
			if (MxpBaseProperties.TransactionLogUse || MxpBaseProperties.FileLogUse) {
				if (!MxpBaseProperties.storageEnable) {
					return sendPermissionError(callbackContext);
				} else {
					return super.execute(action, args, callbackContext);
				}
			} else {
				return super.execute(action, args, callbackContext);
			}
		}

		return super.execute(action, args, callbackContext);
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
		// The error is sent even if building it failed; the object then holds only the fields put
		// before the exception.
		callbackContext.error(err);

		// Returns true so execute reports the action as handled; the failure travels through the
		// error callback.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
			JSONArray args, CallbackContext callbackContext) {
		if (requestCode == 119912) {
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
			}
		}

		// Runs for every request code, after this class has answered its own.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}

}
