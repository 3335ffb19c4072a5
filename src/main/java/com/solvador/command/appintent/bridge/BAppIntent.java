/*
 * Exposes the intent helper to JavaScript as a Cordova plugin with two actions. "start" reads a
 * scheme, String extras, flag names and a result switch from one JSON object and opens the
 * matching app. "query" answers 1 or 0 for whether any app handles a scheme. Each failure inside
 * either action is reported, logged and returned as an error callback carrying the exception
 * message.
 */
package com.solvador.command.appintent.bridge;

import android.content.Intent;

import com.solvador.api.MxpActivity;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BAppIntent extends CordovaPlugin
{

    // ----------------------------------------------------------------
    // private variables
    // ----------------------------------------------------------------

    private final String     logTag = "BAppIntent";
    private MxpActivity       activity = null;
    private CallbackContext  callbackContext;

    // ----------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------

    /** @see org.apache.cordova.CordovaPlugin#initialize(org.apache.cordova.CordovaInterface, CordovaWebView) */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        // The host activity must be an MxpActivity, because startIntent takes one; any other
        // activity fails with a ClassCastException here.
        this.activity = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }

    /** @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray, org.apache.cordova.CallbackContext) */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        LogUtil.log(logTag, "execute call, action : " + action + ", data : " + args.toString());
        this.callbackContext = callbackContext;
        try
        {
            if (action.equals("start"))
            {
            	JSONObject uriConfig = args.getJSONObject(0);
            	String scheme = uriConfig.getString("scheme");
            	HashMap<String, String> textData = new HashMap<String, String>();
            	if(uriConfig.has("data"))
            	{
            		// "data" is a JSON string rather than a nested object and is parsed a second
            		// time. Each value is read with getString, so numbers and booleans arrive as
            		// their text.
            		String strData = uriConfig.getString("data");
            		JSONObject jsonData = new JSONObject(strData);
            		Iterator<String> iter = jsonData.keys();
            		while (iter.hasNext())
            		{
            			String key = iter.next();
            			String value = jsonData.getString(key);
            			textData.put(key, value);
            		}
            	}

            	ArrayList<String> extraData = new ArrayList<String>();
            	if(uriConfig.has("extra"))
            	{
            		// "extra" holds Intent constant names such as "FLAG_ACTIVITY_NEW_TASK", which
            		// the helper resolves to flag values.
            		JSONArray jsonArray = uriConfig.getJSONArray("extra");
            		int length = jsonArray.length();
            		for (int i = 0; i < length; i++)
            		{
            			extraData.add(jsonArray.getString(i));
            		}
            	}
            	
                // ================ set useStartActivityForResult value =================
                boolean useStartActivityForResult = false;
                // Only a real JSON boolean switches this on; a string "true" or a number is
                // ignored and startActivity is used.
                if(uriConfig.has("useStartActivityForResult")&&(uriConfig.get("useStartActivityForResult") instanceof Boolean))
                {
                    useStartActivityForResult = uriConfig.getBoolean("useStartActivityForResult");
                }
                // ==========================================================

                AppIntentHelper.startIntent(activity, scheme, textData, extraData, useStartActivityForResult);
            	// Success is sent as soon as the activity is started; the callback does not wait
            	// for an activity result.
            	callbackContext.success();
                return true;
            }
            else if (action.equals("query"))
            {
            	String scheme = args.getString(0);
            	Intent intent = AppIntentHelper.buildViewIntent(scheme);
            	// The answer is a number, 1 or 0, not a boolean. An empty scheme ends in the error
            	// callback instead, because buildViewIntent throws.
            	int result = AppIntentHelper.canResolveIntent(activity, intent) ? 1 : 0;
            	callbackContext.success(result);
                return true;
            }
        	
        }
        catch (JSONException e)
        {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            callbackContext.error(e.getMessage());
            // Returning true tells Cordova the action was recognized even though it failed.
            return true;
        }
        catch(Exception e)
        {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            callbackContext.error(e.getMessage());
            return true;
        }
        
        // Unknown actions return false, so Cordova reports them as invalid actions.
        return false;
    }
}
