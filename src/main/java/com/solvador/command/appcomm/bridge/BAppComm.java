/*
 * Cordova plugin that exposes MAppComm to JavaScript. execute takes the app id from the first
 * argument, dispatches on the action name and answers through the CallbackContext of the current
 * call. Results of get and exist go out as {key, result} objects via sendResult. Failures become
 * {code, message} objects via sendError, with AppCommException codes mapped to localized text from
 * StringResolver. Every path returns true, so Cordova never reports an unknown action itself.
 */
package com.solvador.command.appcomm.bridge;

import com.solvador.api.MxpActivity;
import com.solvador.command.appcomm.AppCommException;
import com.solvador.command.appcomm.MAppComm;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BAppComm extends CordovaPlugin {
    
    private final String logTag = "BAppComm";
    /**
     * Set at the start of each execute and read by sendResult and sendError, so those helpers
     * answer whichever call ran last.
     */
    private CallbackContext callbackContext;
    private MxpActivity activity = null;
    
    public BAppComm() {
    }
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast fails if the host activity is not an MxpActivity; the same object is passed as
        // the Context to every MAppComm call.
        activity = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }
    
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
        LogUtil.log(logTag, "execute call, action : " + action + ", data : " + data.toString());
        
        this.callbackContext = callbackContext;
        
        try {
            final String appID = data.getString(0);
            
            if (action.equals("get")) {
                final String key = data.getString(1);
                
                // MAppComm throws code 2 for a missing key, so reaching sendResult means the value
                // is non-null.
                final String value = MAppComm.getInstance().get(activity, appID, key);
                
                return sendResult(key, value);
            } else if (action.equals("set")) {
                final String key = data.getString(1);
                final String value = data.getString(2);
                
                MAppComm.getInstance().set(activity, appID, key, value);
                
                callbackContext.success(key);
                return true;
            } else if (action.equals("remove")) {
                final String key = data.getString(1);
                
                MAppComm.getInstance().remove(activity, appID, key);
                
                callbackContext.success(key);
                return true;
            } else if (action.equals("exist")) {
                final String key = data.getString(1);
                
                // The boolean is sent as the string "true" or "false" in the result field.
                boolean exist = MAppComm.getInstance().exists(activity, appID, key);
                
                return sendResult(key, String.valueOf(exist));
            } else if (action.equals("setList")) {
                // The second argument holds parallel keys and values arrays. values is read by
                // index, so a shorter values array throws JSONException before anything is stored,
                // and the caller gets its message. A repeated key keeps its last value.
                final JSONObject kvArgs = data.getJSONObject(1);
                
                JSONArray keys = kvArgs.getJSONArray("keys");
                JSONArray values = kvArgs.getJSONArray("values");
                
                HashMap<String, String> params = new HashMap<>();
                
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    String value = values.getString(i);
                    
                    params.put(key, value);
                }
                
                MAppComm.getInstance().putAll(activity, appID, params);
                
                callbackContext.success();
                return true;
            } else if (action.equals("removeList")) {
                JSONObject kArg = data.getJSONObject(1);
                JSONArray keys = kArg.getJSONArray("keys");
                ArrayList<String> params = new ArrayList<>();
                
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    params.add(key);
                }
                
                // If one listed key is missing, none is removed and code 2 is returned; otherwise
                // every listed key is removed.
                MAppComm.getInstance().removeAll(activity, appID, params);
                
                callbackContext.success();
                return true;
                
            } else {
                // Unknown actions are answered with code 4 rather than by returning false.
                String message = action + " is not found.";
                return sendError(4, message);
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            callbackContext.error(e.getMessage());
            return true;
        } catch (AppCommException ae) {
            MXPReportHandler.getInstance().reportException(ae);
            LogUtil.log(logTag, ae);
            int errorCode = ae.getErrorCode();
            String message = "";
            
            // Code 5 from a SecurityException has no case here, so it is sent with an empty
            // message. Codes 2 and 4 pass the exception message into their formatted text.
            switch (errorCode) {
                case 1:
                    message = StringResolver.getInstance().resolveStringResource("mxp_appcomm_msg_unavailable");
                    break;
                case 2:
                    message = StringResolver.getInstance().format("mxp_appcomm_msg_notexist", ae.getMessage());
                    break;
                case 3:
                    message = StringResolver.getInstance().resolveStringResource("mxp_appcomm_msg_invalidparam");
                    break;
                case 4:
                    message = StringResolver.getInstance().format("mxp_appcomm_msg_fail", ae.getMessage());
                    break;
                default:
                    break;
            }
            
            return sendError(errorCode, message);
        } catch (Throwable t) {
            // Any other failure is reported and sent as code 4 with its raw message, which may be
            // null.
            MXPReportHandler.getInstance().reportException(t);

            int errorCode = 4;
            String message = t.getMessage();

            return sendError(errorCode, message);
        }
    }
    
    private boolean sendResult(String key, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put("key", key);
            json.put("result", value);
            callbackContext.success(json);
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            // If building the JSON fails, the caller still gets an error callback carrying the
            // exception message.
            callbackContext.error(e.getMessage());
            return true;
        }
    }
    
    private boolean sendError(int errorCode, String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", errorCode);
            error.put("message", message);
            callbackContext.error(error);
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
            callbackContext.error(e.getMessage());
            return true;
        }
    }
}
