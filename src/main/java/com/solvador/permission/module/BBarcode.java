package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.configuration.ConfigurationHolder;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi19Permission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Barcode plugin with a runtime permission check for the camera
 */
public class BBarcode extends com.wellevel.mxp.module.barcode.bridge.BBarcode {

	private boolean requestBarcodePermission(PluginApi19Permission api19Permission, String action, JSONArray jsonData, CallbackContext callbackContext){
		// set RequestPermissionsResult for check result of granted permission 
		activity.setRequestPermissionsResult(this, action, jsonData, callbackContext);
		// request permission
        activity.requestPermissions(api19Permission.getApi19Permissions(), BarcodeRequestCode);
        return true;
    }
	
	/**
	 * Modes: "always" asks again even when granted; "none" fails without asking; any other value
	 * asks only when the permission is missing.
	 */
	@Override
    public boolean execute(final String action,final JSONArray jsonData, final CallbackContext callbackContext) throws JSONException {
		// Get Information of whether SDK version 19's Permission checked or not.
        boolean api19PermissionAccepted = false;
        
        // runtime permission check when the target SDK is 23 or later
        if(PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
        	// call permission checker
        	api19PermissionAccepted = PermissionChecker.getInstance().checkApi19Permissions(activity, PluginApi19Permission.BARCODE);
        	// Get information from the configuration
        	String requestUserPermission = ConfigurationHolder.getInstance(activity).getPluginValue("barcode", "requestUserPermission").trim();
        	// in case of having problem, set defalt values
        	if(requestUserPermission == null || requestUserPermission.equals("")) requestUserPermission = "falseSelected";
        	// check and request input user permission value 
            if(api19PermissionAccepted) {
            	// permission already granted: request again only in "always" mode
                if (requestUserPermission.equals("always")) {
                	// request permission
                    return requestBarcodePermission(PluginApi19Permission.BARCODE, action, jsonData, callbackContext);
                } else {
                	// otherwise run without requesting again
                    return super.execute(action, jsonData, callbackContext);
                }
            } else {
            	// permission not granted: fail in "none" mode, otherwise request it
                if(requestUserPermission.equals("none")) {
                	// sending Barcode permission error
                    sendBarcodePermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                    // False is returned after the error has already been sent through the
                    // callback.
                    return false;
                } else {
                	// requesting Barcode permission
                    return requestBarcodePermission(PluginApi19Permission.BARCODE, action, jsonData, callbackContext);
                }
            }
        }else {
        	return super.execute(action, jsonData, callbackContext);
        }
    }
	
	private static void sendBarcodePermissionError(int errorCode, String errorMessage, CallbackContext callbackContext){
        PluginResult pluginResult = null;
        JSONObject errObj = new JSONObject();
        String strObj = null;
        try {
        	// put error code
            errObj.put("code", errorCode); 
            // put error message
            errObj.put("message", errorMessage);
        } catch (JSONException e) {
        	MXPReportHandler.getInstance().reportException(e);
            // Fallback text built by hand, used only if the JSON object cannot be filled.
            strObj = "{'code':"+ errorCode + ",'message':'" + errorMessage.replaceAll("'", "'") + "'}";
            errObj = null;
        }
        if(errObj != null){
            pluginResult = new PluginResult(PluginResult.Status.ERROR, errObj);
        }else{
            pluginResult = new PluginResult(PluginResult.Status.ERROR, strObj);
        }
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }
    
	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults, String action, JSONArray jsonData, CallbackContext callbackContext) {
        if(requestCode == BarcodeRequestCode){
            // An empty grantResults array stays false and is treated as denied.
            boolean hasPermission = false;        
            for(int grantResult : grantResults){
                if(grantResult == PackageManager.PERMISSION_GRANTED){
                    hasPermission = true;
                } else {
                    hasPermission = false;
                    break;
                }
            }
            if(hasPermission){
                try {
                	super.execute(action, jsonData, callbackContext);
				} catch (JSONException e) {
					
					MXPReportHandler.getInstance().reportException(e);
					
					// A JSON failure while running the deferred action answers the callback so the
					// page is not left waiting.
					PluginResult pr = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
                	pr.setKeepCallback(false);
                	callbackContext.sendPluginResult(pr);
				}
            }else{
                sendBarcodePermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, jsonData, callbackContext);
    }
	
	/**
	 * The request code must differ from the other plugins' codes so that results are routed to the
	 * right handler.
	 */
	private final static int BarcodeRequestCode = 119905;
}
