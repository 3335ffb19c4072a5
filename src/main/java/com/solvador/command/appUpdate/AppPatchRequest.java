/*
 * Sends the device's patch-information request to the patch server. request builds a POST with
 * fixed headers, any caller headers and a JSON body of the stored app version, app id and device
 * details, then starts it asynchronously on the UI thread. The reply goes to the given BAppUpdate,
 * which acts as the request callback. The CallBackManager travels with the request so the reply
 * can reach the right Cordova callback.
 */
package com.solvador.command.appUpdate;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppPatchRequest {
	public AppPatchRequest() {
	
	}
	
	private final String logTag = "MAppUpdate";
	/**
	 * Replaced on every call to request; the Runnable reads this field, so it starts whichever
	 * manager was set last.
	 */
	MHttpManager httpManager = null;
	
	public final void request(JSONObject headers, String customData, CallBackManager callBackManager, final BAppUpdate bAppUpdate) {
		httpManager = new MHttpManager();
		httpManager.setCallbackManager(callBackManager);
		httpManager.setRequestMethod("POST");
		httpManager.setRequestURL(MxpBaseProperties.appPatchServerUrl);

		// header setting
		httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
        httpManager.setRequestHeader("Accept-Charset", "UTF-8");
        httpManager.setRequestHeader("Content-Type", "application/json");

		// data setting
        PrefManager manager = PrefManager.getInstance(MXPApplication.getContext());
		JSONObject jObj = null;

		try {

			if (headers != null) {
				httpManager.setRequestHeaders(headers);
			}

			jObj = new JSONObject();

			jObj.put(PrefManager.PatchKey.appVersion.name(), manager.getValue(PrefManager.PatchKey.appVersion.name()));
			jObj.put("appId", MxpBaseProperties.appId);
			jObj.put("platformName", "android");
			jObj.put("platformType", DeviceUtil.getDeviceType());
			jObj.put("platformVersion", DeviceUtil.getOsVersion());
			jObj.put("deviceModel", DeviceUtil.getModel());
			// A null customData is sent as the string "null", so the body always carries this key.
			if (customData != null) {
				jObj.put("customData", customData);
			} else {
				jObj.put("customData", "null");
			}

			httpManager.setBodyData(jObj.toString());

			bAppUpdate.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					httpManager.requestAsynchronous(bAppUpdate);
				}
			});
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, e);
		}
	}
}
