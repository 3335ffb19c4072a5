/*
 * Blocks every file action with the shared PermissionError while MxpBaseProperties.storageEnable
 * is false; otherwise it passes the action untouched to the base file plugin. Permission results
 * with code 119909 run the saved action when all entries are granted, or else send that error.
 * Every result is then handed to the base handler.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionError;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils extends com.solvador.command.file.FileUtils {

	private MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		activity = (MxpActivity) cordova.getActivity();

		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// No SDK-target or feature check applies: the storage flag alone decides, and execute
		// returns false after sending the error.
		if (!MxpBaseProperties.storageEnable) {
			sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
			return false;
		} else {
			return super.execute(action, args, callbackContext);
		}
	}

	// --------------------------------------------------------------------------
	// LOCAL METHODS
	// --------------------------------------------------------------------------

	private static void sendErrorResult(int code, String message, CallbackContext callbackContext) {

		JSONObject err = new JSONObject();
		PluginResult pluginResult = null;

		String jsonString = null;
		try {
			err.put("code", code);
			err.put("message", message);

		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			String replaceString = "'";
			String unknownErr = message.replaceAll("'", replaceString);

			// If building the JSON object fails, err is cleared and the same code and message go
			// out as a single-quoted string.
			jsonString = "{'code':" + code + ",'message':" + "'" + unknownErr + "'}";
			err = null;
		}

		if (null != err) {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, err);
		} else {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonString);
		}
		// Keep-callback false closes the JavaScript callback after this single error.
		pluginResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pluginResult);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
			JSONArray args, CallbackContext callbackContext) {

		if (requestCode == 119909) {
			// Starts false, so an empty grant array counts as denied; the first entry that is not
			// granted stops the loop and leaves the flag false. Example: [GRANTED, DENIED] ends
			// false and sends the error.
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
				try {
					super.execute(action, args, callbackContext);
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					// A JSONException from the base execute is reported and answered with a
					// JSON_EXCEPTION result instead of the permission error.
					PluginResult pluginResult = new PluginResult(
							PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
					pluginResult.setKeepCallback(false);
					callbackContext.sendPluginResult(pluginResult);
				}
			} else {
				sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
			}
		}

		// Reached for every request code, including 119909, after this class has answered its own.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}

}
