/*
 * Puts a permission gate in front of the media capture plugin's captureImage, captureVideo and
 * captureAudio actions. Image and video share the CAPTURE permission set and the "capture"
 * setting, while audio uses CAPTURE_AUDIO and the "captureAudio" setting. The running Android
 * version selects the API 33 or API 19 form of each set. Within each branch, the checker's result
 * and requestUserPermission decide whether the base plugin runs, the user is asked with request
 * code 119913, or a PermissionError is sent. The result handler then runs the saved action or
 * sends that error, and passes every result on to the base class.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;
import android.os.Build;

import com.solvador.api.MxpActivity;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi19Permission;
import com.solvador.permission.PluginApi33Permission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Capture extends com.solvador.command.capture.Capture {

	/**
	 * Set from the Cordova activity in initialize, which must come first because every check and
	 * request below uses it.
	 */
	private MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		activity = (MxpActivity) cordova.getActivity();

		super.initialize(cordova, webView);
	}

	/**
	 * Gives the activity this plugin and the pending call before asking, then requests the API 19
	 * list under code 119913. It returns true so execute reports the action as accepted while the
	 * answer is awaited.
	 */
	private boolean requestApi19Permission(PluginApi19Permission permission, String action, JSONArray args,
			CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(permission.getApi19Permissions(), 119913);

		return true;
	}

	/**
	 * API 33 counterpart of the helper above; it uses the same request code, so one result handler
	 * serves both.
	 */
	private boolean requestApi33Permission(PluginApi33Permission permission, String action, JSONArray args,
			CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(permission.getApi33Permissions(), 119913);

		return true;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (action.equals("captureImage") || action.equals("captureVideo")) {
			// The version check comes before the SDK-target check here. When isTargetSdk23OrAbove
			// is false, neither branch returns and control falls to the base execute at the end.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
					boolean isCheckPermission = PermissionChecker.getInstance().checkApi33Permissions(activity,
							PluginApi33Permission.CAPTURE);

					String requestUserPermission = ConfigurationHolder.getInstance(activity)
							.getPluginValue("capture", "requestUserPermission").trim();

					// An empty setting becomes "falseSelected", which matches neither "always" nor
					// "none": the action runs when the check passes, and the user is asked when it
					// fails.
					if (requestUserPermission == null || requestUserPermission.equals("")) {
						requestUserPermission = "falseSelected";
					}
					if (isCheckPermission) {
						// "always" asks again even when the permissions already pass, so the
						// action only runs from the grant result.
						if (requestUserPermission.equals("always")) {
							return requestApi33Permission(PluginApi33Permission.CAPTURE, action, args, callbackContext);
						} else {
							return super.execute(action, args, callbackContext);
						}
					} else {
						// "none" refuses without a prompt; the error goes out through the callback
						// and execute returns false.
						if (requestUserPermission.equals("none")) {
							sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(),
									callbackContext);
							return false;
						} else {
							return requestApi33Permission(PluginApi33Permission.CAPTURE, action, args, callbackContext);
						}
					}
				}
			} else {
				// Below API 33 the same decision table applies, with the API 19 CAPTURE list.
				if (PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
					boolean isCheckPermission = PermissionChecker.getInstance().checkApi19Permissions(activity,
							PluginApi19Permission.CAPTURE);

					String requestUserPermission = ConfigurationHolder.getInstance(activity)
							.getPluginValue("capture", "requestUserPermission").trim();

					if (requestUserPermission == null || requestUserPermission.equals("")) {
						requestUserPermission = "falseSelected";
					}
					if (isCheckPermission) {
						if (requestUserPermission.equals("always")) {
							return requestApi19Permission(PluginApi19Permission.CAPTURE, action, args, callbackContext);
						} else {
							return super.execute(action, args, callbackContext);
						}
					} else {
						if (requestUserPermission.equals("none")) {
							sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(),
									callbackContext);
							return false;
						} else {
							return requestApi19Permission(PluginApi19Permission.CAPTURE, action, args, callbackContext);
						}
					}
				}
			}
		} else if (action.equals("captureAudio")) {
			// Audio follows the same table as image and video, but it reads its setting under
			// "captureAudio" and checks CAPTURE_AUDIO.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
					boolean isCheckPermission = PermissionChecker.getInstance().checkApi33Permissions(activity,
							PluginApi33Permission.CAPTURE_AUDIO);

					String requestUserPermission = ConfigurationHolder.getInstance(activity)
							.getPluginValue("captureAudio", "requestUserPermission").trim();

					if (requestUserPermission == null || requestUserPermission.equals("")) {
						requestUserPermission = "falseSelected";
					}

					if (isCheckPermission) {
						if (requestUserPermission.equals("always")) {
							return requestApi33Permission(PluginApi33Permission.CAPTURE_AUDIO, action, args, callbackContext);
						} else {
							return super.execute(action, args, callbackContext);
						}
					} else {
						if (requestUserPermission.equals("none")) {
							sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(),
									callbackContext);
							return false;
						} else {
							return requestApi33Permission(PluginApi33Permission.CAPTURE_AUDIO, action, args, callbackContext);
						}
					}

				}
			} else {
				if (PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
					boolean isCheckPermission = PermissionChecker.getInstance().checkApi19Permissions(activity,
							PluginApi19Permission.CAPTURE_AUDIO);

					String requestUserPermission = ConfigurationHolder.getInstance(activity)
							.getPluginValue("captureAudio", "requestUserPermission").trim();

					if (requestUserPermission == null || requestUserPermission.equals("")) {
						requestUserPermission = "falseSelected";
					}

					if (isCheckPermission) {
						if (requestUserPermission.equals("always")) {
							return requestApi19Permission(PluginApi19Permission.CAPTURE_AUDIO, action, args, callbackContext);
						} else {
							return super.execute(action, args, callbackContext);
						}
					} else {
						if (requestUserPermission.equals("none")) {
							sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(),
									callbackContext);
							return false;
						} else {
							return requestApi19Permission(PluginApi19Permission.CAPTURE_AUDIO, action, args, callbackContext);
						}
					}
				}
			}
		}
		// Reached by any other action, and by gated actions when isTargetSdk23OrAbove is false.
		return super.execute(action, args, callbackContext);
	}

	// --------------------------------------------------------------------------
	// LOCAL METHODS
	// --------------------------------------------------------------------------

	private static void sendErrorResult(int code, String message, CallbackContext callbackContext) {

		// If putting the code or message fails, err becomes null and a single-quoted string with
		// the same code and message is sent instead.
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

			jsonString = "{'code':" + code + ",'message':" + "'" + unknownErr + "'}";
			err = null;
		}

		if (null != err) {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, err);
		} else {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonString);
		}
		// Keep-callback false ends the JavaScript callback after this error.
		pluginResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pluginResult);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
			JSONArray args, CallbackContext callbackContext) {

		if (requestCode == 119913) {
			// Starts false, so an empty grant array counts as denied. Example: [GRANTED, GRANTED]
			// ends true and runs the action; [DENIED, GRANTED] stops at the first entry and sends
			// the error.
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
					// Calls the base execute directly, so the gate does not run a second time for
					// the granted action.
					super.execute(action, args, callbackContext);
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					// A JSONException from the base plugin is reported and answered with a
					// JSON_EXCEPTION result rather than the permission error.
					PluginResult pluginResult = new PluginResult(
							PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
					pluginResult.setKeepCallback(false);
					callbackContext.sendPluginResult(pluginResult);
				}
			} else {
				sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
			}
		}

		// Every result, matched or not, is forwarded after this class has answered its own.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}

}
