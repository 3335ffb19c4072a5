/*
 * Puts a permission gate in front of the camera plugin's takePicture action. The source-type
 * argument chooses between the capture permission set and the album set, and the running Android
 * version chooses the API 33 or API 19 form of each. The checker's result and the camera plugin's
 * requestUserPermission setting then decide whether the base plugin runs at once, the user is
 * asked with code 119911, or a PermissionError is sent. The pending action, arguments and callback
 * go to the activity before each request; onRequestPermissionsResult later runs that action or
 * sends the error. Other actions, and takePicture when isTargetSdk23OrAbove is false, go straight
 * to the base class.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;
import android.os.Build;

import com.solvador.api.MXPCordovaPlugin;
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

public class CameraLauncher extends org.apache.cordova.camera.CameraLauncher implements MXPCordovaPlugin {

	/**
	 * Set in initialize from the Cordova activity; the checks and request helpers below call into
	 * it, so initialize must run first.
	 */
	private MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		activity = (MxpActivity) cordova.getActivity();

		super.initialize(cordova, webView);
	}

	/**
	 * Hands this plugin and the pending call to the activity before asking. Returns true so
	 * execute reports the action as accepted; its outcome arrives later through
	 * onRequestPermissionsResult.
	 */
	private boolean requestApi19Permission(PluginApi19Permission permission, String action, JSONArray args,
			CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(permission.getApi19Permissions(), 119911);

		return true;
	}

	/**
	 * Same as the API 19 helper but with the API 33 list; both use request code 119911, which
	 * onRequestPermissionsResult matches.
	 */
	private boolean requestApi33Permission(PluginApi33Permission permission, String action, JSONArray args,
			CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(permission.getApi33Permissions(), 119911);

		return true;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (action.equals("takePicture")) {

			if (PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
				boolean isCheckPermission = false;
				// Index 2 of the arguments is the source type, and a missing or non-numeric entry
				// makes getInt throw JSONException out of execute. A value of 1 takes the capture
				// branch; any other value takes the album branch.
				int sourceType = args.getInt(2);
				if (sourceType == 1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						isCheckPermission = PermissionChecker.getInstance().checkApi33Permissions(activity,
								PluginApi33Permission.CAPTURE);
					} else {
						isCheckPermission = PermissionChecker.getInstance().checkApi19Permissions(activity,
								PluginApi19Permission.CAMERA);
					}

					String requestUserPermission = ConfigurationHolder.getInstance(activity)
							.getPluginValue("camera", "requestUserPermission").trim();

					// An empty setting becomes "falseSelected", which matches neither "always" nor
					// "none". That gives the default behaviour: run when the check passes, ask
					// when it does not.
					if (requestUserPermission == null || requestUserPermission.equals("")) {
						requestUserPermission = "falseSelected";
					}
					if (isCheckPermission) {
						// "always" asks the user again even though the check passed, so the action
						// waits for the grant result.
						if (requestUserPermission.equals("always")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								return requestApi33Permission(PluginApi33Permission.CAPTURE, action, args,
										callbackContext);
							} else {
								return requestApi19Permission(PluginApi19Permission.CAMERA, action, args,
										callbackContext);
							}
						} else {
							return super.execute(action, args, callbackContext);
						}

					} else {
						// "none" fails at once without a prompt; the error is sent before execute
						// returns false.
						if (requestUserPermission.equals("none")) {
							sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(),
									callbackContext);
							return false;
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							return requestApi33Permission(PluginApi33Permission.CAPTURE, action, args, callbackContext);
						} else {
							return requestApi19Permission(PluginApi19Permission.CAMERA, action, args, callbackContext);
						}
					}

				} else {
					// The album source uses the same decision table as the capture branch, with
					// the CAMERA_ALBUM permission set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						isCheckPermission = PermissionChecker.getInstance().checkApi33Permissions(activity,
								PluginApi33Permission.CAMERA_ALBUM);
					} else {
						isCheckPermission = PermissionChecker.getInstance().checkApi19Permissions(activity,
								PluginApi19Permission.CAMERA_ALBUM);
					}

					String requestUserPermission = ConfigurationHolder.getInstance(activity)
							.getPluginValue("camera", "requestUserPermission").trim();

					if (requestUserPermission == null || requestUserPermission.equals("")) {
						requestUserPermission = "falseSelected";
					}
					if (isCheckPermission) {
						if (requestUserPermission.equals("always")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								return requestApi33Permission(PluginApi33Permission.CAMERA_ALBUM, action, args,
										callbackContext);
							} else {
								return requestApi19Permission(PluginApi19Permission.CAMERA_ALBUM, action, args,
										callbackContext);
							}
						} else {
							return super.execute(action, args, callbackContext);
						}
					} else {
						if (requestUserPermission.equals("none")) {
							sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(),
									callbackContext);
							return false;
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							return requestApi33Permission(PluginApi33Permission.CAMERA_ALBUM, action, args,
									callbackContext);
						} else {
							return requestApi19Permission(PluginApi19Permission.CAMERA_ALBUM, action, args,
									callbackContext);
						}
					}
				}
			}
		}
		return super.execute(action, args, callbackContext);
	}

	// --------------------------------------------------------------------------
	// LOCAL METHODS
	// --------------------------------------------------------------------------

	private static void sendErrorResult(int code, String message, CallbackContext callbackContext) {

		// If building the JSON object fails, err is set to null and the error is sent as a string
		// with the same code and message in single-quoted form.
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
		// Keep-callback false closes the JavaScript callback, so no further result can be sent on
		// it.
		pluginResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pluginResult);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action,
			JSONArray args, CallbackContext callbackContext) {

		if (requestCode == 119911) {
			// Starts false, so an empty result array counts as denied. Example: [GRANTED, DENIED]
			// sets the flag true, then false, and breaks, so the error is sent.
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
					// Re-runs the saved takePicture through the base plugin directly, skipping
					// this class's gate, so the user is not asked again.
					super.execute(action, args, callbackContext);
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					PluginResult pluginResult = new PluginResult(
							PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
					pluginResult.setKeepCallback(false);
					callbackContext.sendPluginResult(pluginResult);
				}
			} else {
				sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
			}
		}
	}

}
