/*
 * This Cordova plugin forwards JavaScript actions to a BDeviceController created on the first
 * initialize: speech, web view screenshots, screen brightness and keep-screen-on. Arguments are
 * read by position from the JSON array, and each controller method receives the callback context
 * to report its result.
 */
package com.wellevel.mxp.module.utility.bridge;

import com.wellevel.mxp.module.utility.BDeviceController;
import com.solvador.log.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class BUtility extends CordovaPlugin {
	private final String logTag = "BUtility";
	private BDeviceController utility = null;

	public BUtility() {
	}

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The controller is created only once, even if initialize is called again.
		if (this.utility == null) {
			this.utility = new BDeviceController(cordova);
		}

		super.initialize(cordova, webView);
	}

	public void onDestroy() {
		this.utility.destroy();
		super.onDestroy();
	}

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		LogUtil.log(logTag, "execute call, action : " + action + ", data : " + args);
		String text;
		String type;
		if (action.equals("startSpeak")) {
			// The text comes at index 0 and the type at index 1. A missing or mistyped argument
			// throws JSONException out of execute.
			text = args.getString(0);
			type = args.getString(1);
			this.utility.startSpeak(text, type, callbackContext);
		} else if (action.equals("stopSpeak")) {
			this.utility.stopSpeak(callbackContext);
		} else if (action.equals("takeWebViewScreenshot")) {
			final int width = args.getInt(0);
			final int height = args.getInt(1);
			this.utility.takeWebViewScreenshot(width, height, webView, callbackContext);
		} else if (action.equals("setDeviceBrightness")) {
			double brightness = args.getDouble(0);
			this.utility.setDeviceBrightness(brightness, callbackContext);
		} else if (action.equals("getDeviceBrightness")) {
			this.utility.getDeviceBrightness(callbackContext);
		} else if (action.equals("setKeepScreenOn")) {
			boolean value = args.getBoolean(0);
			this.utility.setKeepScreenOn(value, callbackContext);
		}

		// This returns true for every action, including names not matched above, which leave the
		// callback untouched.
		return true;
	}
}
