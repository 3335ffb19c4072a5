/*
 * Cordova plugin that lets JavaScript register a service on the host activity: the "addService"
 * action passes a name and tag from the arguments, plus this plugin's web view, to the activity's
 * addService. Any other action returns false.
 */
package com.solvador.util.base;

import com.solvador.command.MXPBaseActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 앱 자체를 노출시키는 플러그인.
 * javascript call 등을 위한 플러그인.
 */
public class AppExposure extends CordovaPlugin {

    private final String logTag = "AppExposure";
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        LogUtil.log(logTag, "execute call, action : " + action + ", data : " + data.toString());

        // action에 따른 분기.
        if (action.equals("addService")) {
            try {
                // Index 0 is the name and index 1 is the tag; a missing index throws
                // JSONException, which is reported and returns false.
                String sServiceName = data.getString(0);
                String sServiceTag = data.getString(1);

                ((MXPBaseActivity) cordova.getActivity()).addService(sServiceName, sServiceTag, webView);

            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportException(e);

                return false;
            }

        } else {
            // Returning false tells Cordova the action was not handled.
            return false;
        }
        return true;
    }
}
