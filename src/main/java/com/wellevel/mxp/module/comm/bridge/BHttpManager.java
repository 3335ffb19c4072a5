/*
 * Bridges JavaScript HTTP and cookie calls from a Cordova web view to native request objects, and
 * reports results back through the Cordova callback context or through named JavaScript functions.
 * execute reads the first two arguments as progress function names and the last argument as an
 * options object, builds an MHttpManager, stores it by its reqUniqueId, and lets
 * applyRequestParams configure it and, for asynchronous actions, send it. Completion and progress
 * events come back through RequestCallback methods, either on the plugin itself or on the inner
 * asyncListener. Both paths share the same notify methods, which find the caller's CallBackManager
 * inside the result map. initialize must run before execute, because it sets the activity and the
 * request map.
 */
package com.wellevel.mxp.module.comm.bridge;

import com.wellevel.mxp.module.comm.listener.Listeners.RequestCallback;
import com.wellevel.mxp.module.comm.http.HttpRequest;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.wellevel.mxp.module.comm.session.SessionManager;
import com.solvador.api.MxpActivity;
import org.apache.cordova.PluginResult;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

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

/**
 * Cordova plugin that also serves as a RequestCallback for requests sent with the
 * "requestAsynchronous" branch of applyRequestParams.
 */
public class BHttpManager extends CordovaPlugin implements com.solvador.api.MXPCordovaPlugin, RequestCallback {
	/**
	 * Stays null until initialize runs; the progress notifiers and the file path fallbacks depend
	 * on it.
	 */
	private MxpActivity activity;

	/**
	 * Requests keyed by their reqUniqueId, so that requestCommCancel can find a request sent by an
	 * earlier call; a repeated id replaces the earlier entry, and requests without an id all share
	 * one key.
	 */
	private HashMap<String, HttpRequest> requestMap;
	private static final String tag = "BHttpManager";

	public BHttpManager() {

		this.activity = null;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		activity = (MxpActivity) cordova.getActivity();

		requestMap = new HashMap<String, HttpRequest>();

		super.initialize(cordova, webView);
	}

	/**
	 * Turns a native result map into the JSON object sent to JavaScript, mirroring key pairs so
	 * that callers can read either name: body and response fill each other when one is null, and
	 * so do status and responseCode. For example {body:"{\"a\":1}", status:"200"} becomes {header
	 * absent, body:{a:1}, response:{a:1}, status:200, responseCode:200}.
	 */
	private static JSONObject convertResultMap(HashMap<?, ?> resultMap) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		if (resultMap.containsKey("header")) {
			// Header values are copied one by one into a new JSONObject; a null header map leaves
			// "header" out of the result.
			HashMap<String, String> headerMap = (HashMap<String, String>) resultMap.get("header");
			if (headerMap != null) {
				Iterator<String> iterator = headerMap.keySet().iterator();
				JSONObject headerJson = new JSONObject();
				while (iterator.hasNext()) {
					String key = iterator.next();
					headerJson.put(key, headerMap.get(key));
				}
				LogUtil.log(tag, "convertResultMap: header keys=" + headerJson.names());

				jsonObject.put("header", headerJson);
			}
		}

		if (resultMap.containsKey("body")) {
			Object objectBody = resultMap.get("body");
			if (objectBody != null) {
				String body = objectBody.toString();
				// A body that parses as a JSON object is sent as an object; any other text falls
				// to the catch and is sent as a plain string.
				try {
					JSONObject bodyJson = new JSONObject(body);
					jsonObject.put("body", bodyJson); // JSON 오브젝트
					if (resultMap.get("response") == null) { // body 이면서 response 가 없으면 response 도 추가한다.
						jsonObject.put("response", bodyJson);
					}
				} catch (JSONException e) {
					jsonObject.put("body", body);
					if (resultMap.get("response") == null) { // body 이면서 response 가 없으면 response 도 추가한다.
						jsonObject.put("response", body);
					}
				}
			}
			LogUtil.log(tag, "convertResultMap: (String)resultMap.get(body)=" + objectBody);
		}

		// This block runs after the body block, so when both keys are present "response" takes its
		// own value here, and "body" keeps the value set above.
		if (resultMap.containsKey("response")) {
			Object objectResponse = resultMap.get("response");
			if (objectResponse != null) {
				String response = objectResponse.toString();
				try {
					JSONObject responseJson = new JSONObject(response);
					jsonObject.put("response", responseJson); // JSON 오브젝트
					if (resultMap.get("body") == null) { // response 이면서 Body 가 없으면 body 도 추가한다.
						jsonObject.put("body", responseJson);
					}
				} catch (JSONException e) {
					jsonObject.put("response", response);
					if (resultMap.get("body") == null) { // response 이면서 Body 가 없으면 body 도 추가한다.
						jsonObject.put("body", response);
					}
				}
			}
			LogUtil.log(tag, "convertResultMap: (String)resultMap.get(response)=" + objectResponse);
		}

		if (resultMap.containsKey("status")) {
			Object objectStatus = resultMap.get("status");
			if (objectStatus != null) {
				// Status may arrive as a number or as text; going through toString and parseInt
				// gives an int either way.
				int status = Integer.parseInt(objectStatus.toString());
				jsonObject.put("status", status);
				if (resultMap.get("responseCode") == null) { // status 가 있으면 responseCode 도 추가한다. status 와 동일.
					jsonObject.put("responseCode", status);
				}
			}
			LogUtil.log(tag, "convertResultMap: status=" + objectStatus);
		}

		if (resultMap.containsKey("responseCode")) {
			Object objectResponseCode = resultMap.get("responseCode");
			if (objectResponseCode != null) {
				int responseCode = Integer.parseInt(objectResponseCode.toString());
				jsonObject.put("responseCode", responseCode);
				if (resultMap.get("status") == null) { // responseCode 가 있으면 status 도 추가한다. responseCode 와 동일.
					jsonObject.put("status", responseCode);
				}
			}
			LogUtil.log(tag, "convertResultMap: responseCode=" + objectResponseCode);
		}
		return jsonObject;
	}

	private void putRequest(String uniqueId, HttpRequest request) {
		if (this.requestMap != null) {
			this.requestMap.put(uniqueId, request);
		}
	}

	/**
	 * Reads reqUniqueId from the last array element, which is the options object; returns an empty
	 * id when the array is empty, the key is absent or the element is not an object.
	 */
	private static String getUniqueId(JSONArray jsonArray) {
		String uniqueId = "";
		try {
			if(jsonArray.length() > 0) {
				JSONObject jsonObject = jsonArray.getJSONObject(jsonArray.length() - 1);
				if (jsonObject.has("reqUniqueId")) {
					uniqueId = jsonObject.getString("reqUniqueId");
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(tag, e);
		}

		return uniqueId;
	}

	/**
	 * Wraps the Cordova callback context together with two JavaScript function names: data[0] is
	 * used as the receive-progress function and data[1] as the send-progress function, despite the
	 * setter names. Returns null when either name is missing or is not a string.
	 */
	private CallBackManager createCallBackManager(JSONArray jsonArray, CallbackContext callbackContext) {
		CallBackManager callBackManager = new CallBackManager();
		try {
			callBackManager.setCallbackContext(callbackContext);
			callBackManager.setSuccessCallback(jsonArray.getString(0)); // receive progress callback

			callBackManager.setErrorCallback(jsonArray.getString(1)); // send progress callback

			getUniqueId(jsonArray);

			LogUtil.log(tag, "getCallbackManager : rec callback=" + jsonArray.getString(0) + ", send callback="
					+ jsonArray.getString(1));
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);

			LogUtil.log(tag, e);

			callBackManager = null;
		}

		return callBackManager;
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log(tag, "execute call, action : " + action + ", data : " + data.toString());

		CallBackManager callBackManager = createCallBackManager(data, callbackContext);
		MHttpManager httpManager = new MHttpManager();
		String uniqueId = getUniqueId(data);

		// requestAsynchronous is rewritten to "request" before the switch, so applyRequestParams
		// receives "request" and sends the request through asyncListener rather than through this
		// plugin.
		boolean isAsync = action.equals("requestAsynchronous");

		try {
			// requestAsynchronous is handled as a plain request
			if (isAsync) {
				action = "request";
			}

			switch (action) {
			case "request": {
				LogUtil.log(tag, "request");

				httpManager.setCallbackManager(callBackManager);
				putRequest(uniqueId, httpManager);

				// Configuring the request also sends it: the finally block of applyRequestParams
				// starts the asynchronous call, and the result arrives later in notifySuccess or
				// notifyFailed.
				applyRequestParams(httpManager, data, action);
				return true;
			}
			case "requestSynchronous": {
				LogUtil.log(tag, "requestSynchronous");
				httpManager.setCallbackManager(callBackManager);
				putRequest(uniqueId, httpManager);

				// With this action applyRequestParams only configures the request, and the
				// blocking call on the next lines sends it and waits in the plugin thread.
				applyRequestParams(httpManager, data, action);
				JSONObject jsonObject = new JSONObject();

				HashMap<String, Object> requestResultMap = httpManager.requestSynchronous();
				Integer responseCode = null;
				if (requestResultMap != null) {
					// The result map must hold responseCode as an Integer; when it is absent or
					// the map is null, no callback is invoked here.
					responseCode = (Integer) requestResultMap.get("responseCode");
				}

				if (responseCode != null) {
					if (HttpUtil.isSuccessHttpCode(responseCode)) {
						// Prefers "response" over "body", and unlike convertResultMap it returns
						// only the payload, not the whole result map.
						Object objectResponse = requestResultMap.get(requestResultMap.containsKey("response") ? "response" : "body");
						if (objectResponse != null) {
							String response = objectResponse.toString();
							try {
								JSONObject responseJson = new JSONObject(response);
								jsonObject.put("response", responseJson); // JSON 오브젝트
								callbackContext.success(responseJson);
							} catch (JSONException e) {
								MXPReportHandler.getInstance().reportException(e);
								LogUtil.log(tag, e);
								jsonObject.put("response", response);
								callbackContext.success(response);
							}
						}
					} else {
						// Failure codes return only {responseCode:n} to the error callback,
						// without the body.
						jsonObject.put("responseCode", responseCode);
						callbackContext.error(jsonObject);
					}
				}
				LogUtil.log(tag, jsonObject);

				return true;
			}
			case "requestAsynchronous": {
				LogUtil.log(tag, "requestAsynchronous");
				httpManager.setCallbackManager(callBackManager);
				putRequest(uniqueId, httpManager);

				applyRequestParams(httpManager, data, action);
				return true;
			}
			case "requestCommCancel": {
				// Cancels an earlier request by the reqUniqueId given in this call's options; an
				// unknown id reports the ERROR status name.
				HttpRequest httpRequest = null;
				if (this.requestMap != null) {
					httpRequest = this.requestMap.get(uniqueId);
				}
				if (httpRequest == null) {
					callbackContext.error(PluginResult.Status.ERROR.name());
				} else {
					httpRequest.requestCommCancel();
				}
				return true;
			}
			case "getSession": {
				LogUtil.log(tag, "getSession");
				httpManager.setCallbackManager(callBackManager);
				putRequest(uniqueId, httpManager);

				// data[0] is the server URL whose cookies are returned as a flat JSON object of
				// name to value.
				HashMap<String, String> cookies = SessionManager.getCookies(data.getString(0));

				Object[] keys = cookies.keySet().toArray();
				JSONObject jsonObject = new JSONObject();
				for (Object objectKey : keys) {
					String key = (String) objectKey;
					String value = cookies.get(objectKey);

					jsonObject.put(key, value);
				}

				LogUtil.log(tag, "getSession: keys=" + jsonObject.names());
				callbackContext.success(jsonObject);

				return true;
			}
			case "addSession": {
				LogUtil.log(tag, "addSession");
				httpManager.setCallbackManager(callBackManager);
				putRequest(uniqueId, httpManager);

				// data[0] is the server URL and data[1] a JSON object; only its values are kept as
				// cookie strings, and the keys are dropped.
				String serverURL = data.getString(0);
				JSONObject jsonobject = data.getJSONObject(1);
				ArrayList<String> cookies = new ArrayList<String>();

				Iterator<String> iterator = jsonobject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = jsonobject.get(key).toString();

					cookies.add(value);
				}

				SessionManager.setCookies(serverURL, cookies);

				return true;
			}
			case "deleteSession": {
				LogUtil.log(tag, "deleteSession");
				httpManager.setCallbackManager(callBackManager);
				putRequest(uniqueId, httpManager);

				String serverURL = data.getString(0);
				// Clears the whole session store, not only the cookies of the given URL.
				SessionManager.clearSession();

				return true;
			}
			// Returning false lets Cordova report the action as unknown to JavaScript.
			default:
				return false;
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(tag, e);
			callbackContext.error(PluginResult.Status.JSON_EXCEPTION.name());
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(tag, e);
			callbackContext.error(PluginResult.Status.ERROR.name());
			return true;
		}
	}

	private static void applyRequestHost(HttpRequest httpRequest, String hostDomain, String port) {
		httpRequest.setRequestHost(hostDomain, port);
	}

	private static void applyDownloadPath(HttpRequest httpRequest, String downLoadFilePath, String downLoadFileName) {
		httpRequest.setDownloadDestinationPath(downLoadFilePath, downLoadFileName);
	}

	private static void applyUploadFile(HttpRequest httpRequest, String path, String fileName, String key,
			String mimeType) {
		httpRequest.setUploadFile(path, fileName, key, mimeType);
	}

	private static void applyUploadValue(HttpRequest httpRequest, String uploadValueKey, String uploadValue) {
		httpRequest.setUploadValue(uploadValueKey, uploadValue);
	}

	/**
	 * Listener used for "request" actions; it forwards to the same notify methods as the plugin's
	 * own callbacks, and the "(1)" log tags show which path delivered an event.
	 */
	private RequestCallback asyncListener = new RequestCallback() {

		@Override
		public final void requestSuccessed(HashMap<?, ?> resultMap) {

			LogUtil.log(tag, "requestSuccessed(1)");

			notifySuccess(resultMap);
		}

		@Override
		public final void requestSendDataSize(HashMap<?, ?> resultMap, int uniqueId, int completedLength, int totalLength) {
			LogUtil.log(tag, "requestSendDataSize(1)");

			notifySendProgress(resultMap, uniqueId, completedLength, totalLength);
		}

		@Override
		public final void requestReceiveDataSize(HashMap<?, ?> resultMap, int uniqueId, int completedLength, int totalLength) {
			LogUtil.log(tag, "requestReceiveDataSize(1)");

			notifyReceiveProgress(resultMap, uniqueId, completedLength, totalLength);
		}

		@Override
		public final void requestFailed(HashMap<?, ?> resultMap) {
			LogUtil.log(tag, "requestFailed(1)");

			notifyFailed(resultMap);
		}
	};

	/**
	 * Sends the request in the background, with asyncListener receiving completion and progress
	 * events.
	 */
	private void executeAsync(HttpRequest httpRequest) {
		httpRequest.requestAsynchronous(asyncListener);
	}

	@Override
	public void requestFailed(HashMap<?, ?> resultMap) {
		LogUtil.log(tag, "requestFailed(2)");

		notifyFailed(resultMap);
	}

	@Override
	public void requestReceiveDataSize(HashMap<?, ?> resultMap, int uniqueId, int completedLength, int totalLength) {
		LogUtil.log(tag, "requestReceiveDataSize(2)");

		notifyReceiveProgress(resultMap, uniqueId, completedLength, totalLength);
	}

	@Override
	public void requestSendDataSize(HashMap<?, ?> resultMap, int uniqueId, int completedLength, int totalLength) {
		LogUtil.log(tag, "requestSendDataSize(2)");

		notifySendProgress(resultMap, uniqueId, completedLength, totalLength);
	}

	@Override
	public void requestSuccessed(HashMap<?, ?> resultMap) {
		LogUtil.log(tag, "requestSuccessed(2)");

		notifySuccess(resultMap);
	}

	/**
	 * Sends the converted result to the error callback; if conversion fails, the map's string form
	 * is sent instead, so JavaScript always gets an error when a callback context exists.
	 */
	private void notifyFailed(HashMap<?, ?> resultMap) {
		CallBackManager callBackManager = (CallBackManager) resultMap.get("callBackManager");
		CallbackContext callbackContext = null;
		if (callBackManager != null) {
			callbackContext = callBackManager.getCallbackContext();
		}

		if (callbackContext != null) {
			try {
				JSONObject jsonObject = convertResultMap(resultMap);

				callbackContext.error(jsonObject);

				LogUtil.log(tag, "jsonObject.toString()=" + jsonObject);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, e);
				LogUtil.log(tag, "resultMap = " + resultMap);

				callbackContext.error(String.valueOf(resultMap));
			}
		}
	}

	/**
	 * Calls the receive-progress JavaScript function stored as the CallBackManager's success
	 * callback. For example, with "onRecv", 512 and 2048 it evaluates onRecv(512,2048); an empty
	 * name sends nothing.
	 */
	private void notifyReceiveProgress(HashMap<?, ?> resultMap, int uniqueId, int recvSize, int totalSize) {
		CallBackManager callBackManager = (CallBackManager) resultMap.get("callBackManager");
		if (callBackManager != null) {
			String strAsyncRecvCB = callBackManager.getSuccessCallback();
			LogUtil.log(tag, "requestReceiveDataSize(2) : strAsyncRecvCB=" + strAsyncRecvCB + ", uniqueId=" + uniqueId
					+ ", recvSize=" + recvSize + ", totalSize=" + totalSize);
			if (strAsyncRecvCB.isEmpty()) {
				return;
			}

			activity.sendJavascript(strAsyncRecvCB + "(" + recvSize + "," + totalSize + ")");
		}
	}

	/**
	 * Calls the send-progress function stored as the CallBackManager's error callback, in the same
	 * form, for example onSend(100,400).
	 */
	private void notifySendProgress(HashMap<?, ?> resultMap, int uniqueId, int sendSize, int totalSize) {
		CallBackManager callBackManager = (CallBackManager) resultMap.get("callBackManager");
		if (callBackManager != null) {
			String strASyncSendCB = callBackManager.getErrorCallback();
			LogUtil.log(tag, "strASyncSendCB=" + strASyncSendCB + ", uniqueId=" + uniqueId + ", sendSize=" + sendSize
					+ ", totalSize=" + totalSize);
			if (strASyncSendCB.isEmpty()) {
				return;
			}

			activity.sendJavascript(strASyncSendCB + "(" + sendSize + "," + totalSize + ")");
		}
	}

	/**
	 * A "success" event may still reach the error callback: the decision rests on responseCode. A
	 * result with neither status nor responseCode makes getInt throw, and the exception is only
	 * logged, so no callback fires.
	 */
	private void notifySuccess(HashMap<?, ?> resultMap) {
		try {
			CallBackManager callBackManager = (CallBackManager) resultMap.get("callBackManager");
			if (callBackManager != null) {
				CallbackContext callbackContext = callBackManager.getCallbackContext();
				JSONObject jsonObject = convertResultMap(resultMap);

				if (HttpUtil.isSuccessHttpCode(jsonObject.getInt("responseCode"))) {
					callbackContext.success(jsonObject);
				} else {
					callbackContext.error(jsonObject);
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(tag, e);
		}
	}

	/**
	 * Copies the options object, which is the last element of data, onto the request. Keys that
	 * are absent are skipped. A JSON error stops the copy partway, but the finally block still
	 * runs.
	 */
	private void applyRequestParams(HttpRequest httpRequest, JSONArray data, String action) {
		try {
			JSONObject resMsgJavascript = data.getJSONObject(data.length() - 1);
			if (resMsgJavascript.has("reqHostDomain")) {
				String hostDomain = resMsgJavascript.getString("reqHostDomain");
				// The port defaults to "80" when only a domain is given; doNotUsePort set to
				// "true", in any letter case, replaces it with "-1".
				String port = "80";
				if (resMsgJavascript.has("reqHostPort")) {
					port = resMsgJavascript.getString("reqHostPort");
				}

				if (resMsgJavascript.has("doNotUsePort")) {
					String doNotUsePort = resMsgJavascript.getString("doNotUsePort");
					if (!doNotUsePort.isEmpty() && "true".equals(doNotUsePort.toLowerCase())) {
						port = "-1";
					}
				}

				LogUtil.log(tag, "[DEBUG] Request " + action + " domain = " + hostDomain + " , port : " + port);

				applyRequestHost(httpRequest, hostDomain, port);
			}

			if (resMsgJavascript.has("reqMethod")) {
				String method = resMsgJavascript.getString("reqMethod");
				LogUtil.log(tag, "[DEBUG] Request " + action + " method = " + method);
				httpRequest.setRequestMethod(method);
			}

			if (resMsgJavascript.has("reqHeaderValues")) {
				JSONObject reqHeaderValues = resMsgJavascript.getJSONObject("reqHeaderValues");
				LogUtil.log(tag, "[DEBUG] Request " + action + " reqHeaderValues = " + reqHeaderValues);
				// An empty header object is ignored, so the request's existing headers are left
				// unchanged.
				if (reqHeaderValues.length() > 0) {
					httpRequest.setRequestHeaders(reqHeaderValues);
				}
			}

			if (resMsgJavascript.has("reqUrl")) {
				String reqUrl = resMsgJavascript.getString("reqUrl");
				LogUtil.log(tag, "[DEBUG] Request " + action + " url = " + reqUrl);
				httpRequest.setRequestURL(reqUrl);
			}

			if (resMsgJavascript.has("reqUri")) {
				String reqUri = resMsgJavascript.getString("reqUri");
				LogUtil.log(tag, "[DEBUG] Request " + action + " uri = " + reqUri);
				httpRequest.setRequestURI(reqUri);
			}

			if (resMsgJavascript.has("bodyData")) {
				Object bodyData = resMsgJavascript.get("bodyData");
				LogUtil.log(tag, "[DEBUG] Request " + action + " bodyData = " + bodyData.toString());
				// Only string bodies are applied; a JSON object or array given as bodyData is
				// logged but not sent.
				if (bodyData.getClass().equals(String.class)) {
					httpRequest.setBodyData(resMsgJavascript.getString("bodyData"));
				}
			}

			if (resMsgJavascript.has("timeoutSec")) {
				int timeoutSec = resMsgJavascript.getInt("timeoutSec");
				LogUtil.log(tag, "[DEBUG] Request " + action + " timeoutSec = " + timeoutSec);
				httpRequest.setDefaultTimeOutSeconds(timeoutSec);
			}

			if (resMsgJavascript.has("downLoadFilePath")) {
				String downLoadFilePath = resMsgJavascript.getString("downLoadFilePath");
				String downLoadFileName = "";
				if (resMsgJavascript.has("downLoadFileName")) {
					downLoadFileName = resMsgJavascript.getString("downLoadFileName");
				}

				String appFilesDir = activity.getFilesDir().getPath();
				LogUtil.log(tag, "[DEBUG] Request " + action + " downLoadFilePath = " + downLoadFilePath
						+ ", downLoadFileName = " + downLoadFileName);
				// The literal text "null" or an empty path falls back to the app's files
				// directory, which covers JavaScript passing null through string conversion.
				applyDownloadPath(httpRequest,
						downLoadFilePath.equals("null") || downLoadFilePath.isEmpty() ? appFilesDir : downLoadFilePath,
						downLoadFileName);
			}

			if (resMsgJavascript.has("upLoadFiles")) {
				JSONArray uploadFiles = resMsgJavascript.getJSONArray("upLoadFiles");
				if (uploadFiles.length() > 0) {
					for (int index = 0; index < uploadFiles.length(); index++) {
						JSONObject uploadFile = uploadFiles.getJSONObject(index);

						String filePath = "";
						if (uploadFile.has("path")) {
							filePath = uploadFile.getString("path");
						}
						String fileName = "";
						if (uploadFile.has("name")) {
							fileName = uploadFile.getString("name");
						}

						// Upload entries default to the form field "file"; the path and name
						// default to empty.
						String key = "file";
						if (uploadFile.has("key")) {
							key = uploadFile.getString("key");
						}

						String mimeType = "";
						if (uploadFile.has("mimeType")) {
							mimeType = uploadFile.getString("mimeType");
							// An explicit empty mimeType becomes null, while a missing mimeType
							// stays as an empty string, so the two cases reach setUploadFile
							// differently.
							if (mimeType.isEmpty()) {
								mimeType = null;
							}
						}
						LogUtil.log(tag, "[DEBUG] Request action=" + action + ", upLoadFiles : path = " + filePath
								+ ", name = " + fileName + ", key = " + key + ", mimeType = " + mimeType);

						String appFilesDir = activity.getFilesDir().getPath();
						if (filePath.equals("null") || filePath.isEmpty()) {
							filePath = appFilesDir;
						} else {
							// Scheme-style paths other than content URIs are resolved to a real
							// file path; content URIs are passed on unchanged, and a failed
							// resolution falls back to the files directory.
							if (filePath.contains("://") && !filePath.startsWith("content")) {
								try {
									filePath = FileUtils.getRealPath(filePath);
								} catch (Throwable e) {
									MXPReportHandler.getInstance().reportException(e);
									LogUtil.log(tag, e.getMessage());
									filePath = appFilesDir;
								}
							}
						}
						applyUploadFile(httpRequest, filePath, fileName, key, mimeType);
					}
				}
			}

			if (resMsgJavascript.has("upLoadValues")) {
				JSONObject uploadValues = resMsgJavascript.getJSONObject("upLoadValues");
				Iterator<String> iterator = uploadValues.keys();
				while (iterator.hasNext()) {
					String uploadValueKey = iterator.next();
					// Each value is sent as its string form, so numbers and booleans become text
					// fields.
					String uploadValue = uploadValues.get(uploadValueKey).toString();
					LogUtil.log(tag, "[DEBUG] Request " + action + " upLoadValues : uploadValueKey = " + uploadValueKey
							+ ", uploadValue = " + uploadValue);

					applyUploadValue(httpRequest, uploadValueKey, uploadValue);
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(tag, e);

		} finally {
			// the request is sent even when reading the parameters failed
			// requestSynchronous is sent by its caller, which reads the result
			switch (action) {
			// Requests sent here report back to this plugin's own RequestCallback methods, the
			// "(2)" path.
			case "requestAsynchronous": {
				httpRequest.requestAsynchronous(this);
				break;
			}
			case "request": {
				executeAsync(httpRequest);
				break;
			}
			default:
				break;
			}
		}
	}
}
