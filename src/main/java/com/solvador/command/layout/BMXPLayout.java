/*
 * Cordova plugin that lets the web layer switch full screen and status-bar visibility on or off,
 * and read the night-mode setting. Each toggle action stores its boolean in the static state of
 * WindowFlagHelper. It then asks the single helper created in initialize to reapply the window
 * flags, so initialize must run before execute.
 */
package com.solvador.command.layout;

import android.content.res.Configuration;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class BMXPLayout extends CordovaPlugin {
    
    private final String tag = "BMXPLayout";
    private CallbackContext callbackContext;

    private WindowFlagHelper windowHelper = null;
    private MxpActivity mxpActivity = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast throws ClassCastException if the hosting activity is not an MxpActivity; the
        // helper keeps this activity for later flag updates.
        mxpActivity = (MxpActivity)cordova.getActivity();
        if (windowHelper == null) {
        	windowHelper = new WindowFlagHelper(mxpActivity);	
        }
        
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) {
        LogUtil.log( tag, "execute call, action : " + action + ", data : " + data.toString());
        
        
        this.callbackContext = callbackContext;
        try {
            // getBoolean(0) throws JSONException when the first argument is missing or cannot be
            // read as a boolean, so the call lands in the catch below and reports an error instead
            // of success.
            if( action.equals( "setFullScreen")) {
                WindowFlagHelper.setFullScreen(data.getBoolean(0));
                windowHelper.applyWindowFlags();
                this.callbackContext.success();
                return true;
            } else if( action.equals( "setStatusBarHidden")) {
                WindowFlagHelper.setStatusBarHidden(data.getBoolean(0));
                windowHelper.applyWindowFlags();
                this.callbackContext.success();
                return true;
            } else if( action.equals("getDarkModeStatus")) {
                String darkModeStatus = "UNDEFINED";
                // Only the night bits of uiMode are kept; any value other than the three handled
                // cases leaves the result as UNDEFINED.
                int uiMode = windowHelper.activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                switch (uiMode) {
                	case Configuration.UI_MODE_NIGHT_NO:
                		darkModeStatus = "LIGHT";
                		break;
                	case Configuration.UI_MODE_NIGHT_YES:
                		darkModeStatus = "DARK";
                		break;
                	case Configuration.UI_MODE_NIGHT_UNDEFINED:
                		darkModeStatus = "UNDEFINED";
                		break;
                }

                this.callbackContext.success(darkModeStatus);
                return true;
            }
        } catch (JSONException ex) {
            MXPReportHandler.getInstance().reportException(ex);
            LogUtil.log(tag, ex);
            callbackContext.error(ex.getMessage());
            return true;
        }
        // Returning false for an unrecognised action lets Cordova report it as an invalid action,
        // while handled errors above return true.
        return false;
    }

    
}
