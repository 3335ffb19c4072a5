/*
 * Wraps the location plugin so that getCurrentLocation and distanceFrom first pass a runtime
 * location permission check when the app targets SDK 23 or later; other actions, and apps with
 * older targets, go straight to the parent. The lbs plugin's requestUserPermission setting picks
 * the path: already granted runs the call unless the mode is always, which asks again; not granted
 * fails in none mode and asks otherwise. Asking registers this plugin and the original call with
 * the activity, and onRequestPermissionsResult later replays or rejects that call.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi19Permission;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location plugin with a runtime permission check using
 * {@link PluginApi19Permission#LOCATION}
 */
public class BLbs extends com.wellevel.mxp.module.lbs.bridge.BLbs {
	
    // requesting Location permission
    private boolean requestLocationPermission(String action, JSONArray jsonData, CallbackContext callbackContext){
        // set RequestPermissionsResult for check result of granted permission 
    	activity.setRequestPermissionsResult(this, action, jsonData, callbackContext);
    	// request permission
        activity.requestPermissions(PluginApi19Permission.LOCATION.getApi19Permissions(), LocationRequestCode);
        // True means the answer arrives later through onRequestPermissionsResult, after the user
        // responds.
        return true;
    }
    
	@Override
	public boolean execute(final String action,final JSONArray jsonData, final CallbackContext callbackContext) {
		 // if requesting permission is not a Location's one
        if(!action.equals("getCurrentLocation") && !action.equals("distanceFrom")) {
        	return super.execute(action, jsonData, callbackContext);
        }
        
        // if requesting Location's one
        boolean permissionAccepted = false;
        
        // runtime permission check when the target SDK is 23 or later
        if(PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
        	// check Location Permission
            permissionAccepted = PermissionChecker.getInstance().checkPermissions(activity, PluginApi19Permission.LOCATION);

            String requestUserPermission = ConfigurationHolder.getInstance(activity).getPluginValue("lbs", "requestUserPermission").trim();
            // An empty value becomes falseSelected, which matches neither always nor none and so
            // behaves as the default: request only when not granted.
            if(requestUserPermission == null || requestUserPermission.equals("")) requestUserPermission = "falseSelected";

            if(permissionAccepted) {
            	// if the mode is  "always", request Permission
                if (requestUserPermission.equals("always")) {
                    return requestLocationPermission(action, jsonData, callbackContext);
                } else {
                	// otherwise run without requesting again
                    return super.execute(action, jsonData, callbackContext);
                }
            } else {
            	// if the mode is "none"
                if(requestUserPermission.equals("none")) {
                	// send permission error
                    sendLocationPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                    // The error has already been delivered to the callback before false is
                    // returned.
                    return false;
                } else {
                	// request Permission
                    return requestLocationPermission(action, jsonData, callbackContext);
                }
            }
        }else {
        	return super.execute(action, jsonData, callbackContext);
        }
	}
	
	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults, String action, JSONArray jsonData, CallbackContext callbackContext) {
        if(requestCode == LocationRequestCode) {
        	// true only if every location permission is granted
        	boolean hasPermission = false;        
            // Any denial ends the loop with false; for [GRANTED, DENIED] the result is false, and
            // an empty array, as when the request is interrupted, leaves it false too.
            for(int grantResult : grantResults){
                if(grantResult == PackageManager.PERMISSION_GRANTED){
                    hasPermission = true;
                } else {
                    hasPermission = false;
                    break;
                }
            }
            
            // run the location request
            if(hasPermission){
                // Replays the original action with the arguments and callback stored by
                // requestLocationPermission.
                super.execute(action, jsonData, callbackContext);
            }else{
                sendLocationPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
        // The parent handler is called for every request code, including this one, after the local
        // handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, jsonData, callbackContext);
    }
	 /**
	  * Builds a {code, message} error; if JSONObject.put fails, a hand-written string with single
	  * quotes is sent instead.
	  */
	 private static void sendLocationPermissionError(int errorCode, String errorMessage, CallbackContext callbackContext){
        PluginResult pluginResult = null;
        JSONObject errObj = new JSONObject();
        String strObj = null;
        try {
            errObj.put("code", errorCode); // Error code
            errObj.put("message", errorMessage);
        } catch (JSONException e) {
        	MXPReportHandler.getInstance().reportException(e);
            strObj = "{'code':"+ errorCode + ",'message':'" + errorMessage.replaceAll("'", "'") + "'}";
            errObj = null;
        }
        if(errObj != null){
            pluginResult = new PluginResult(PluginResult.Status.ERROR, errObj);
        }else{
            pluginResult = new PluginResult(PluginResult.Status.ERROR, strObj);
        }
        // Not keeping the callback closes it, so no later result can reach the caller.
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Distinct from the codes used by the audio, barcode and HTTP manager wrappers (119900,
     * 119905, 119917), so each handler recognises only its own request.
     */
    private final static int LocationRequestCode = 119908;
}
