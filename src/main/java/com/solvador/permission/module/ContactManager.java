/*
 * Guards every contacts action behind the CONTACTS permission set whenever isTargetSdk23OrAbove
 * holds. The checker's result and the "contacts" requestUserPermission setting choose between
 * running the base plugin, asking the user with request code 119906, and sending the shared
 * PermissionError. The grant result later runs the saved action or sends that error. When the
 * SDK-target check fails, the base plugin runs without any check.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi19Permission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager extends com.solvador.command.contacts.ContactManager {

	private MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		activity = (MxpActivity) cordova.getActivity();

		super.initialize(cordova, webView);
	}

	/**
	 * Hands the activity this plugin with the pending call before asking. It returns true so
	 * execute reports the action as accepted while the answer is awaited.
	 */
	private boolean requestContactsPermission(String action, JSONArray args, CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(PluginApi19Permission.CONTACTS.getApi19Permissions(), 119906);

		return true;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
			boolean isCheckPermission = PermissionChecker.getInstance().checkPermissions(activity,
					PluginApi19Permission.CONTACTS);

			String requestUserPermission = ConfigurationHolder.getInstance(activity)
					.getPluginValue("contacts", "requestUserPermission").trim();
			// An empty setting becomes "falseSelected", which matches neither "always" nor "none",
			// so the action runs when the check passes and the user is asked otherwise.
			if (requestUserPermission == null || requestUserPermission.equals("")) {
				requestUserPermission = "falseSelected";
			}
			if (isCheckPermission) {
				// "always" asks again even when permission is already in place, so the action only
				// runs from the grant result.
				if (requestUserPermission.equals("always")) {
					return requestContactsPermission(action, args, callbackContext);
				} else {
					return super.execute(action, args, callbackContext);
				}
			} else {
				// "none" sends the error with no prompt, and the helper's true return is passed on
				// as execute's result.
				if (requestUserPermission.equals("none")) {
					return sendPermissionError(callbackContext);
				} else {
					return requestContactsPermission(action, args, callbackContext);
				}
			}
		}
		return super.execute(action, args, callbackContext);
	}

	// --------------------------------------------------------------------------
	// LOCAL METHODS
	// --------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
			JSONArray args, CallbackContext callbackContext) {
		if (requestCode == 119906) {
			try {
				// Starts false, so an empty grant array is treated as denied; the loop stops at
				// the first entry that is not granted. Example: [GRANTED, DENIED] ends false and
				// sends the error.
				boolean isAllGranted = false;
				for (int r : grantResults) {
					if (r == PackageManager.PERMISSION_GRANTED) {
						isAllGranted = true;
					} else {
						isAllGranted = false;
						break;
					}
				}

				if (isAllGranted) {
					super.execute(action, args, callbackContext);
				} else {
					sendPermissionError(callbackContext);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Forwarded for every request code, including 119906, after this class has answered its
		// own.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}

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

		return true;
	}

}
