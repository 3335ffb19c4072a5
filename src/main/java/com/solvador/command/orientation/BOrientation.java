/*
 * Maps orientation commands from JavaScript onto an OrientationLocker bound to the current
 * activity. The fixed and auto-rotate actions first record the allowed directions and then call
 * applyOrientation once, which turns the recorded set into one requested orientation and clears
 * it. The query and system-setting actions call the locker directly.
 */
package com.solvador.command.orientation;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 画面向きの変更に関する動作を集約するクラス
 *
 */
public class BOrientation extends CordovaPlugin {

	private final String tag = "BOrientation";

	/**
	 * Orientationに関するヘルパクラス
	 */
	private OrientationLocker orientationHelper = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		// A new locker is made on each initialize, so recorded directions don't carry over from an
		// earlier locker; the activity must be an MxpActivity or the cast throws.
		orientationHelper = new OrientationLocker((MxpActivity)cordova.getActivity());

		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

		LogUtil.log(tag, "execute call, action : " + action + ", data : " + data.toString());

		// Directions add up across the loop, so ["landscapeleft","landscaperight"] reaches
		// applyOrientation as a landscape sensor pair rather than one side. A JSON error skips the
		// apply and goes to the base execute.
		if(action.equals("fixedOrientationArray")){
			//画面の向きの種別をループ
			try {
				JSONArray orientationArray = data.getJSONArray(0);
				LogUtil.log(tag, orientationArray.toString());
				for(int i = 0;i<orientationArray.length();i++){
					String orientation =  orientationArray.getString(i);
					orientationHelper.recordOrientation(orientation);
				}
				orientationHelper.applyOrientation();
				callbackContext.success();
				return true;
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, e);
			}
		} else if(action.equals("fixedOrientationString")){
			try {
				String orientation =  data.getString(0);
				orientationHelper.recordOrientation(orientation);
				orientationHelper.applyOrientation();
				callbackContext.success();
				return true;
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, e);
			}
		} else if(action.equals("autoRotateOrientation")){

			//全ての方向を許可
			orientationHelper.recordOrientation("portraitup");
			orientationHelper.recordOrientation("portraitdown");
			orientationHelper.recordOrientation("landscapeleft");
			orientationHelper.recordOrientation("landscaperight");
			// All four directions recorded make fullSensor true, so this requests the full sensor
			// constant or, when that is absent, SCREEN_ORIENTATION_SENSOR.
			orientationHelper.applyOrientation();
			callbackContext.success();
			return true;
		} else if(action.equals("getRotateOrientation")) {

			// Based on the display's width and height, giving "portrait", "landscape" or "square".
			String displayOrientation = orientationHelper.getDisplayOrientation();

			callbackContext.success(displayOrientation);
			return true;

		} else if(action.equals("followSystemSetting")){
			orientationHelper.useSystemOrientation();
			callbackContext.success();
			return true;
		}

		// Unknown actions and JSON errors get the result of the base CordovaPlugin.execute.
		return super.execute(action, data, callbackContext);
	}
}
