/*
 * Puts the local-notification plugin behind a runtime permission on Android 13 and later,
 * following the "push" plugin's "requestUserPermission" setting. execute either hands the action
 * to the parent, sends a permission error, or asks the activity for the permission. The activity
 * later calls onRequestPermissionsResult with the saved action, arguments and callback, and that
 * method runs the parent action or reports the denial. Older Android versions and apps targeting
 * below SDK 23 go straight to the parent, and initialize must run first because it stores the
 * activity every other path uses.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;
import android.os.Build;

import com.solvador.api.MxpActivity;
import com.solvador.command.localnotification.BLocalNotification;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi33Permission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification extends BLocalNotification {

	private MxpActivity activity;

	@Override
	public void initialize( CordovaInterface cordova, CordovaWebView webView ) {
		activity = (MxpActivity) cordova.getActivity();
		super.initialize(cordova, webView);
	}

	private boolean requestNotificationPermission( PluginApi33Permission permission, String action, JSONArray args, CallbackContext callbackContext ) {

		// Stores this plugin with the pending action, arguments and callback so the activity hands
		// them back when the user answers.
		activity.setRequestPermissionsResult(this, action, args, callbackContext );
		activity.requestPermissions( permission.getApi33Permissions(), 119904 );

		// No result is sent here; the callback is answered later from onRequestPermissionsResult.
		return true;
	}


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)  {
		LogUtil.log( "MXP", "Request Notification Permission (Android 13), current SDK version : " + Build.VERSION.SDK_INT);
		// Only on Android 13 (TIRAMISU) and later is the permission consulted; earlier versions
		// run the parent action directly.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			LogUtil.log( "MXP", "show request permission dialog" );
			if( PermissionChecker.getInstance().isTargetSdk23OrAbove( activity ) ) {

				boolean hasPermission = PermissionChecker.getInstance().checkApi33Permissions( activity, PluginApi33Permission.PUSH );
				String setting = ConfigurationHolder.getInstance( activity ).getPluginValue( "push", "requestUserPermission" ).trim();
				// An empty setting becomes a value matching neither "always" nor "none", so the
				// permission is requested only when it is missing.
				if( setting.equals( "" ) ) {
					setting = "falseSelected";
				}

				if( hasPermission ) { 	// already has permission
					// "always" asks again even though the permission is already held.
					if( setting.equals( "always" ) ) {
						return requestNotificationPermission( PluginApi33Permission.PUSH, action, args, callbackContext );
					} else {	// user permission only on the first time
						return super.execute( action, args, callbackContext );
					}
				} else {
					// With "none" the user is never asked; the callback gets the permission error
					// and false is returned.
					if( setting.equals( "none" ) ) { // when have no permission
						sendErrorResult( PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext );

						return false;
					} else {
						return requestNotificationPermission( PluginApi33Permission.PUSH, action, args, callbackContext );
					}
				}

			} else {
				return super.execute( action, args, callbackContext );
			}
		} else {
			return super.execute( action, args, callbackContext );
		}
	}

	/**
	 * Builds a {code, message} JSON error and closes the callback with it; if building the object
	 * throws, the exception is reported and a single-quoted string payload is sent instead.
	 */
	private static void sendErrorResult( int code, String message, CallbackContext callbackContext ) {
		JSONObject jsonError = null;
		String jsonStringError = null;

		try {
			jsonError = new JSONObject();
			jsonError.put("code", code);
			jsonError.put("message", message);
		} catch ( JSONException je ) {
			MXPReportHandler.getInstance().reportException(je);
			jsonError = null;
			jsonStringError = "{'code':"+ code +",'message':'" + message.replaceAll( "'", "\'" ) + "'}";
		}

		PluginResult callbackResult;
		if( jsonError != null ) { // jsonError is generated properly.
			callbackResult = new PluginResult( PluginResult.Status.ERROR, jsonError );
		} else {
			callbackResult = new PluginResult( PluginResult.Status.ERROR, jsonStringError );
		}

		callbackResult.setKeepCallback(false);
		callbackContext.sendPluginResult(callbackResult);

		return;
	}


	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext ) {
		if( requestCode == 119904 ) {
			// granted only if there is at least one result and all are granted
			boolean granted = false;
			for( int result : grantResults ) {
				if( result != PackageManager.PERMISSION_GRANTED ) {
					granted = false;
					break;
				}
				granted = true;
			}

			// For example {GRANTED, GRANTED} leaves granted true and runs the action, while
			// {DENIED} ends the loop with false and sends the error.
			if( granted ) {
				// The parent's return value is dropped, since this callback returns nothing.
				super.execute( action, args, callbackContext );
			} else {
				sendErrorResult( PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext );
			}
		}

		// The parent still receives every result, whether handled here or not.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}

	@Override
	public void onRequestPermissionResult( int requestCode, String[] permissions, int[] grantResults ) throws JSONException {
		super.onRequestPermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) throws JSONException {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
