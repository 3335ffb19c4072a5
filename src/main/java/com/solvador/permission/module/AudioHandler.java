package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MXPCordovaPlugin;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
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

/**
 * Cordova AudioHandler with a runtime permission check for the microphone
 */
public class AudioHandler extends org.apache.cordova.media.AudioHandler implements MXPCordovaPlugin {
    
    private final String logTag = "AudioHandler";
    private MxpActivity activity = null;
    
    // init Activity(Set  Activity Pointer.)
    @Override
    public void initialize(CordovaInterface cordova,CordovaWebView webView){
    	// convert MxpActivity Pointer
        activity = (MxpActivity) cordova.getActivity();
        // The activity must be an MxpActivity, or the cast throws before the parent is
        // initialised.
        super.initialize(cordova, webView);
    }
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	
    	// Call logging method for Debug
    	LogUtil.log(logTag, "audio execute [action = " + action + ", args = " + args.toString() + ", callbackId = " + callbackContext.getCallbackId() + "]");
    	// Get Information of whether SDK version 19's Permission checked or not.
    	boolean api19PermissionAccepted = false;
        
        // runtime permission check when the target SDK is 23 or later
    	if(PermissionChecker.getInstance().isTargetSdk23OrAbove(activity)) {
    		// check Permission.
    		api19PermissionAccepted = PermissionChecker.getInstance().checkApi19Permissions(activity, PluginApi19Permission.MICROPHONE);
    	
    		// check and request input user permission value 
    		if(api19PermissionAccepted) {
    			// if user permission check mode is always 
    			if(MxpBaseProperties.mediaRequestUserPermission.equals("always")) {
    				// requesting permission
                    return requestAudioPermission(PluginApi19Permission.MICROPHONE, action, args, callbackContext);
                } else {
                	// otherwise run without requesting again
                    return super.execute(action, args, callbackContext);
                }
            } else {
            	// permission not granted: fail in "none" mode, otherwise request it
                if(MxpBaseProperties.mediaRequestUserPermission.equals("none")) {
                	// sending Audio permission error
                	sendAudioPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                    // False is returned after the error has already been sent through the
                    // callback.
                    return false;
                } else {
                	// requesting permission
                    return requestAudioPermission(PluginApi19Permission.MICROPHONE, action, args, callbackContext);
                }
            }
    	}else {
    		// no runtime permission check needed
    		return super.execute(action, args, callbackContext);
    	}
    }
    
    // requesting Audio permission
    private boolean requestAudioPermission(PluginApi19Permission api19Permission, String action, JSONArray jsonData, CallbackContext callbackContext){
        // set RequestPermissionsResult for check result of granted permission 
        activity.setRequestPermissionsResult(this, action, jsonData, callbackContext);
        // request permission
        activity.requestPermissions(api19Permission.getApi19Permissions(), AudioRequestCode);
        // True keeps the call pending until onRequestPermissionsResult runs the stored action.
        return true;
    }

    // Sending Audio Plugin Api 19's Permission Error  
    private static void sendAudioPermissionError(int errorCode, String errorMessage, CallbackContext callbackContext){
        PluginResult pluginResult = null;
        JSONObject errObj = new JSONObject();
        String strObj = null;
        try {
        	// put error code
            errObj.put("code", errorCode); 
            // put error Message
            errObj.put("message", errorMessage);
        } catch (JSONException e) {
        	// if error occurred try this.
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
    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray jsonData, CallbackContext callbackContext){
        // Only this plugin's request code is handled here.
        if(requestCode == AudioRequestCode){
        	// An empty grantResults array, as when the request is cancelled, stays false and is
        	// treated as denied.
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
					// The error code is the ordinal of JSON_EXCEPTION, not a PermissionError code.
					sendAudioPermissionError(PluginResult.Status.JSON_EXCEPTION.ordinal(), e.getMessage(), callbackContext);
				}
            }else{
                sendAudioPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
    }
    
    @Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		super.onRequestPermissionResult(requestCode, permissions, grantResults);
	}
    
    /**
     * The request code must differ from the other plugins' codes so that results are routed to the
     * right handler.
     */
    private final static int AudioRequestCode = 119900;
    
}
