/*
 * Cordova plugin that answers the retrievePatchInfo action. execute reads optional headers and
 * bodyData from the first argument and hands them to AppPatchRequest, passing itself as the HTTP
 * callback. When the request finishes, requestSuccessed or requestFailed takes the CallBackManager
 * out of the result map and answers the JavaScript caller through its CallbackContext.
 */
package com.solvador.command.appUpdate;

import com.wellevel.mxp.module.comm.listener.Listeners.RequestCallback;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BAppUpdate extends CordovaPlugin implements RequestCallback {

	private final String logTag = "BAppUpdate";
	private AppPatchRequest appPatchRequest;
	
	public BAppUpdate() {
		appPatchRequest = new AppPatchRequest();
	}
	
	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
		LogUtil.log(logTag, "execute call, action : " + action + ", data : " + data.toString());
		boolean bResult = false;
		// Any other action returns false, which Cordova treats as an unknown action.
		// retrievePatchInfo returns true even when reading its argument fails, and in that case no
		// request is made and no callback is sent.
		if (action.equals("retrievePatchInfo")) {
			CallBackManager callBackManager = new CallBackManager();
			callBackManager.setCallbackContext(callbackContext);
			
			try {
				JSONObject rObject = data.getJSONObject(0);
				JSONObject requestHeaders = null;
				String customData = null;
				if (rObject.has("headers")) {
					requestHeaders = rObject.getJSONObject("headers");  
				}
				
				if (rObject.has("bodyData")) {
					customData = rObject.getString("bodyData");
				}
				appPatchRequest.request(requestHeaders, customData, callBackManager, this);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(logTag, e);
			}
			bResult = true;
		}
		
		return bResult;
	}

	@Override
	public void requestSuccessed(HashMap<?, ?> dataMap) {
		// The JavaScript side gets success only when the map has a status that HttpUtil accepts
		// and also a response; otherwise nothing is sent. The response text must parse as a JSON
		// object, or the JSONException is reported and the caller gets no reply.
		try {
			if (dataMap.containsKey("status")) {
				int status = Integer.parseInt(dataMap.get("status").toString());
				if (HttpUtil.isSuccessHttpCode(status)) {
					if (dataMap.containsKey("response")) {
						String response = dataMap.get("response").toString();
						JSONObject jsonObj = new JSONObject(response);
						((CallBackManager) dataMap.get("callBackManager")).getCallbackContext().success(jsonObj);
					}
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, e);
		}
	}

	@Override
	public void requestFailed(HashMap<?, ?> data) {
		CallbackContext context = ((CallBackManager) data.get("callBackManager")).getCallbackContext();
		// The error object holds responseCode as an integer when the map has one and is empty
		// otherwise; the error callback is sent either way.
		JSONObject obj = new JSONObject();

		try {
			Object responseCode = data.get("responseCode");
			if (responseCode != null) {
				obj.put("responseCode", Integer.parseInt(responseCode.toString()));
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(logTag, e);
		}

		context.error(obj);
	}

	@Override
	public void requestReceiveDataSize(HashMap<?, ?> resultData, int recevieSize, int totalSize, int percent) {
		// no use
	}

	@Override
	public void requestSendDataSize(HashMap<?, ?> resultData, int sentSize, int totalSize, int percent) {
		// no use
	}
}
