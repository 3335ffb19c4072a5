/*
 * Lets resource-update actions through only when a storage flag is set, except
 * "retrievePatchList", which always runs; otherwise the callback gets a permission error. A
 * permission result with its request code runs or rejects the saved action before the parent also
 * sees it.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionError;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdate extends com.solvador.command.resourceUpdate.ResourceUpdate {
    @Override
    public boolean execute( String action, JSONArray args, CallbackContext callbackContext ) throws JSONException {
        if( action.equals( "retrievePatchList" ) || MxpBaseProperties.storageEnable ) {
            return super.execute( action, args, callbackContext );
        } else {
            // Returns true even when refused, so the action counts as handled and the failure
            // arrives through the error callback.
            return sendPermissionError( callbackContext );
        }
    }

    private static boolean sendPermissionError( CallbackContext callbackContext ) {
        JSONObject errorJSONObject = new JSONObject();

        try {
            errorJSONObject.put( "code", PermissionError.error.getCode());
            errorJSONObject.put( "message", PermissionError.error.getMessage());
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        }

        callbackContext.error( errorJSONObject );

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext) {
        if( requestCode == 119916 ) {
            // Each grant result is handled on its own: for {GRANTED, DENIED} the action runs once
            // and the error is sent once.
            for (int result : grantResults) {
                if( result == PackageManager.PERMISSION_GRANTED ) {
                    try {
                        super.execute( action, args, callbackContext );
                    } catch ( JSONException e ) {
                        sendPermissionError( callbackContext );
                    }
                } else {
                    sendPermissionError( callbackContext );
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }
}
