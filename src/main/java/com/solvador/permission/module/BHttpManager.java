/*
 * Intercepts HTTP manager calls and, when the last argument is an options object naming a download
 * path or upload files, refuses them with the permission error while
 * MxpBaseProperties.storageEnable is false; everything else goes straight to the parent. The same
 * error builder serves the permission-result handler, which runs the parent call for a granted
 * result under HttpManagerRequestCode before passing the result on to the parent's own handler.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionError;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP manager plugin that rejects downloads and uploads while storage is disabled
 */
public class BHttpManager extends com.wellevel.mxp.module.comm.bridge.BHttpManager { 

    // true when the last argument holds download or upload options
    private static boolean isDownloadOrUpload(JSONArray jsonData){
    	
    	boolean isDownoldOrUpload = false;
    	try {
    		// Only the last argument is inspected: for [url, {downLoadFilePath: p}] the result is
    		// true; an empty array or a last element that is not an object throws, which is
    		// reported and treated as neither.
    		JSONObject option = jsonData.getJSONObject(jsonData.length() - 1);
    		
    		isDownoldOrUpload = (option.has("downLoadFilePath") || option.has("upLoadFiles"));
    	} catch (JSONException e) {
    		MXPReportHandler.getInstance().reportException(e);
    		return false;
    	}

    	LogUtil.log("BHttpManager", "isDownloadOrUpload() : isDownoldOrUpload=" + isDownoldOrUpload);
    	
    	return isDownoldOrUpload;
    }
	
    //return Http Manager
	@Override
    public boolean execute(final String action,final JSONArray jsonData, final CallbackContext callbackContext) throws JSONException {
    	
		if(isDownloadOrUpload(jsonData)){
			
			LogUtil.log("BHttpManager", "MxpBaseProperties.storageEnable=" + MxpBaseProperties.storageEnable);
			
			//Storage permission validation check
			if(!MxpBaseProperties.storageEnable){
				// The error callback has already been sent, so true is returned to tell Cordova
				// the action was handled.
				return sendStorageDisabledError(callbackContext);
			}
		}
        return super.execute(action, jsonData, callbackContext);
    }
    
	/**
     * Sends the permission error to the callback
     */
    private static boolean sendStorageDisabledError(CallbackContext callbackContext){

		JSONObject errorObj = new JSONObject();

		try {
			errorObj.put("code", PermissionError.error.getCode());
			errorObj.put("message", PermissionError.error.getMessage());
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			e.printStackTrace();
		}
		
		// If building the object failed, whatever was put so far is still sent as the error
		// payload.
		callbackContext.error(errorObj);
		return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults, String action, JSONArray jsonData, CallbackContext callbackContext) {
        if(requestCode == HttpManagerRequestCode) {
            // 동의or거부
            for (int grantResult : grantResults) {

                // Each grant result is handled separately, so every entry produces its own parent
                // call or error callback.
                try {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    	super.execute(action, jsonData, callbackContext);
                    } else {
                        sendStorageDisabledError(callbackContext);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, jsonData, callbackContext);
    }

    private final static int HttpManagerRequestCode = 119917;
}
