/*
 * Gates geolocation actions behind the location runtime permission and a configured policy before
 * handing them to the parent GeoBroker. execute reads the geolocation "requestUserPermission"
 * setting and either runs the parent action, fails at once, or asks the activity for the
 * permission. In the last case, the activity later calls onRequestPermissionsResult with the saved
 * action, arguments and callback, which then runs or rejects the action.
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
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoBroker extends com.solvador.plugins.GeoBroker {

	private MxpActivity activity;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast assumes the host activity is an MxpActivity; the stored reference is used for
		// permission checks, configuration lookups and permission requests, so initialize must run
		// before execute.
		activity = (MxpActivity) cordova.getActivity();
		super.initialize(cordova, webView);
	}


	private boolean requestLocationPermission( String action, JSONArray args, CallbackContext callbackContext ) {
		// Registers this plugin with the pending action, arguments and callback before asking, so
		// they come back as the extra parameters of onRequestPermissionsResult.
		activity.setRequestPermissionsResult( this, action, args, callbackContext);
		activity.requestPermissions( PluginApi19Permission.LOCATION.getApi19Permissions(), 119907 );

		PluginResult progressResult = new PluginResult( PluginResult.Status.NO_RESULT );
		// Keeping the callback open with NO_RESULT lets the later permission outcome still reach
		// the same JavaScript callback.
		progressResult.setKeepCallback( true );
		callbackContext.sendPluginResult( progressResult );

		return true;
	}


	@Override
	public boolean execute( String action, JSONArray args, CallbackContext callbackContext ) throws JSONException {
		// addWatch skips every permission check and goes straight to the parent.
		if( action.equals( "addWatch" ) ) {
			return super.execute( action, args, callbackContext );
		}

		if( PermissionChecker.getInstance().isTargetSdk23OrAbove(activity) ) {
			boolean hasPermission = PermissionChecker.getInstance().checkPermissions( activity, PluginApi19Permission.LOCATION );
			String setting = ConfigurationHolder.getInstance( activity ).getPluginValue( "geolocation", "requestUserPermission").trim();
			// An empty setting becomes a value matching neither "always" nor "none", so the
			// permission is requested only when it is missing.
			if( setting == null || setting.equals( "" ) ) {
				setting = "falseSelected";
			}

			if( hasPermission ) { 	// already has permission
				if( setting.equals( "always" ) ) {		// always option
					return requestLocationPermission( action, args, callbackContext );
				} else {	// user permission only on the first time
					return super.execute( action, args, callbackContext );
				}
			} else {
				// With "none" the user is never prompted; the error goes back and false is
				// returned.
				if( setting.equals( "none" ) ) { // when have no permission
					JSONObject errorParam = new JSONObject();
					errorParam.put("code", PermissionError.error.getCode());
					errorParam.put("message", PermissionError.error.getMessage());
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorParam));

					return false;
				} else {
					return requestLocationPermission( action, args, callbackContext );
				}
			}

		} else {
			return super.execute( action, args, callbackContext );
		}
	}


	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext ) {
		if( requestCode == 119907 ) {
			// granted only if there is at least one result and all are granted
			boolean granted = false;
			for( int result : grantResults ) {
				if( result != PackageManager.PERMISSION_GRANTED ) {
					granted = false;
					break;
				}
				granted = true;
			}

			// For example {GRANTED, DENIED} stops at the second entry with granted false, so the
			// permission error is sent.
			if( granted ) {
				try {
					super.execute( action, args, callbackContext );
				} catch ( JSONException e ) {
					MXPReportHandler.getInstance().reportException(e);
					// A JSON failure in the parent is reported, then the callback is closed with a
					// JSON_EXCEPTION result.
					PluginResult result = new PluginResult( PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR" );
					result.setKeepCallback( false );
					callbackContext.sendPluginResult( result );
				}
			} else {
				super.sendErrorResult( PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext );
			}
		}

		// The parent sees every permission result, including ones already handled above.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}
}
