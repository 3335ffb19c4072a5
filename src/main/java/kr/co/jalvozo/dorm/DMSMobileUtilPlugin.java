/*
 * Cordova plugin that picks its reply by the action name passed to execute and answers each of six
 * known actions with a fixed callback, returning true to mark the action as handled. The replies
 * cover several callback shapes: a JSON object, an integer error, a string, a JSON array sent as
 * an error, and empty success or error results. Only the first, second and fourth actions read
 * args, to log it or to count its entries. Unknown action names fall through to the CordovaPlugin
 * base method.
 */
package kr.co.jalvozo.dorm;

import android.util.Log;

import org.apache.cordova.PluginResult;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sample plugin that answers each known action with a fixed success or error callback.
 */
public class DMSMobileUtilPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if(action.equals("actionWithDataNSuccessCallbackAsJson")) {
			Log.d(DMSMobileUtilPlugin.class.getName(), "[action] "+action+" [datas] "+args.toString());

			JSONObject result = new JSONObject();
			try { result.put("result", "ok"); } catch (JSONException e) { e.printStackTrace(); }

			callbackContext.success(result);

			return true;
		}
		else if(action.equals("actionWithDataNFailCallbackAsInt")) {
			Log.d(DMSMobileUtilPlugin.class.getName(), "[action] "+action+" [datas] "+args.toString());

			callbackContext.error(0);

			return true;
		}
		else if(action.equals("actionWithoutDataNSuccessCallbackAsString")) {
			Log.d(DMSMobileUtilPlugin.class.getName(), "[action] "+action);

			callbackContext.success("action is valid");

			return true;
		}
		else if(action.equals("actionWithoutDataNFailCallbackAsJsonarray")) {
			Log.d(DMSMobileUtilPlugin.class.getName(), "[action] "+action);

			JSONArray results = new JSONArray();
			try {
				JSONObject callbackResult = new JSONObject(); callbackResult.put("callbackResult", 0);
				// dataCount is the number of entries in args, for example 2 when the caller passes
				// a two-element array.
				JSONObject dataCount = new JSONObject(); dataCount.put("dataCount", args.length());
				results.put(callbackResult); results.put(dataCount);
			} catch (JSONException e) { e.printStackTrace(); }

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, results));

			return true;
		}
		else if(action.equals("actionWithoutDataNSuccessCallbackReturnEmpty")) {
			Log.d(DMSMobileUtilPlugin.class.getName(), "[action] "+action);

			callbackContext.success();

			return true;
		}
		else if(action.equals("actionWithoutDataNFailCallbackReturnEmpty")) {
			Log.d(DMSMobileUtilPlugin.class.getName(), "[action] "+action);

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));

			return true;
		}
		else {
			// The base CordovaPlugin.execute returns false, which tells Cordova the action is not
			// handled.
			return super.execute(action, args, callbackContext);
		}
	}
}
