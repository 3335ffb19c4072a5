/*
 * Runs resource patching for a Cordova app. It asks a patch server what to install, downloads each
 * encrypted zip in turn, then decrypts and unzips them one by one, saves the applied patch version
 * and reports progress to a named JavaScript function. execute dispatches four actions. The
 * auto-patch actions hand off to UpdateUtil.requestPatchInfo and are answered through
 * sendSuccessCallback or sendFailCallback via the callback field. retrievePatchList posts a
 * request handled by RequestPatchInformation. executePatch builds a RequestPatchExcute, whose
 * callbacks chain each download, decrypt and unzip step by index. Asynchronous callbacks find
 * their CallbackContext through the CallBackManager stored in the request data.
 */
package com.solvador.command.resourceUpdate;

import android.content.Context;

import com.wellevel.mxp.module.comm.listener.Listeners;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;
import com.solvador.util.PrefManager;
import com.solvador.util.StringResolver;
import com.solvador.util.UpdateUtil;
import com.solvador.util.crypto.AesDecryptor;
import com.solvador.util.crypto.FileDecryptor;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdate extends CordovaPlugin implements com.solvador.api.MXPCordovaPlugin, ResourceUpdateIF {

	/**
	 * This cast requires the host Activity to be an MxpActivity, or initialize throws
	 * ClassCastException. The activity runs JavaScript and provides the UI thread for the final
	 * cleanup.
	 */
	protected MxpActivity activity;
	
	/**
	 * Bound to the activity; it performs the network requests, downloads, unzipping and directory
	 * resets for every action.
	 */
	private UpdateUtil patchHelper;
	/**
	 * Used only by the auto-patch path. executeAutoPatchUrl sets it, and sendSuccessCallback or
	 * sendFailCallback answer it later.
	 */
	private CallbackContext callback;
	
	// 최근 executeAutoPatchUrl 호출에 사용된 URL
	private String lastUrl;
	
	/**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    	
    	// initialize must run before execute, since every action uses activity or patchHelper.
    	activity = (MxpActivity) cordova.getActivity();
    	patchHelper = new UpdateUtil(activity);

        super.initialize(cordova, webView);
    }
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log("ResourceUpdate", "execute called: action=" + action + ", data=" + data);
		
		try {
			switch (action) {
			case "executeAutoPatch":
				// Uses the configured patch server URL and leaves lastUrl unchanged.
				executeAutoPatchUrl(MxpBaseProperties.patchServerUrl, callbackContext);
				break;
				
			case "executeAutoPatchUrl":
				// The URL in data[0] is remembered so that a later error 100 from sendFailCallback
				// can name it.
				lastUrl = data.getString(0);
				executeAutoPatchUrl(lastUrl, callbackContext);
				break;
				
			case "retrievePatchList":
				// data[0] is an object with an optional reqUrl (defaulting to the configured
				// server), optional headers and optional bodyData.
				JSONObject inData = data.getJSONObject(0);
				String apiUrl = inData.optString("reqUrl", MxpBaseProperties.patchServerUrl);
				
				if (!MxpBaseProperties.useResourcePatch) {
					sendErrorWithMessage(
							callbackContext, 
							600, 
							"mxp_resourceupdate_error_unsupport"
							);
				} else {
					// The CallBackManager travels inside the request data, and the response
					// callbacks recover the CallbackContext from it through getCallbackContext.
					final CallBackManager callBackManager = new CallBackManager();
					callBackManager.setCallbackContext(callbackContext);
					
					JSONObject headers = inData.optJSONObject("headers");
					String bodyData = inData.optString("bodyData", null);
					final RequestPatchInformation callback = new RequestPatchInformation(apiUrl);
					
					// A false return means the request was not started, and the call is answered
					// at once with error 100.
					if (!patchHelper.postRequest(apiUrl, callback, callBackManager, headers, bodyData)) {
						sendErrorWithMessage(callbackContext, 100, "mxp_resourceupdate_error_retrieveURL", MxpBaseProperties.patchServerUrl);
					} 
				}
				break;
				
			case "executePatch":
				if (!MxpBaseProperties.useResourcePatch) {
					sendErrorWithMessage(
							callbackContext, 
							600, 
							"mxp_resourceupdate_error_unsupport"
							);
				} else {
					// data[0] names the JavaScript progress function. data[1] must hold
					// patchCount, appVersion and a patchInformation array of {patchUrl,
					// patchVersion}, plus optional headers and bodyData. A missing required field
					// throws JSONException, which is answered with 400.
					JSONObject header = data.getJSONObject(1);
					JSONObject headers = header.optJSONObject("headers");
					String bodyData = header.optString("bodyData", null);
					String jsCallBackName = data.getString(0);
					
					CallBackManager callBackManager = new CallBackManager();
					callBackManager.setCallbackContext(callbackContext);
					callBackManager.setSuccessCallback(jsCallBackName);
					
					final int patchCount = header.getInt("patchCount");
					final String appVersion = header.getString(PrefManager.PatchKey.appVersion.name());
					final JSONArray patchInformation = header.getJSONArray("patchInformation");
					RequestPatchExcute patchExecuteOperate = new RequestPatchExcute(patchInformation, patchCount, 
							callBackManager, appVersion, jsCallBackName, headers, bodyData);
					// Starts the chain at index 0; every later download, decrypt and unzip step is
					// triggered from this object's callbacks.
					patchExecuteOperate.downloadPatch(0);
				}
				break;
				
			default:
				LogUtil.log("ResourceUpdate", "Unknown action: " + action);
				return false;
			}
		} catch (JSONException e) {
			final String msg = "Invalid Parameter.";
			// The message text is passed to StringResolver as the message key.
			reportAndSendError(callbackContext, e, 400, msg);
		}
		
		// Every known action returns true, including those answered with an error; only the
		// default branch returns false.
		return true;
	}
	
	@Override
	public void sendSuccessCallback(int requestCode) {
		// Only request code 0 answers the callback; any other code leaves it unanswered here.
		if (requestCode == 0 ) {
			callback.success();
		}
	}

	@Override
	public void sendFailCallback(int errorCode) {

		try {
			JSONObject errorInfo;
			
			// Maps 202 to update-cancelled and 100 to retrieve-URL failure; every other code is
			// reported as 500 unknown.
			switch(errorCode) {
			case 202:
				String code = "mxp_resourceupdate_error_updateCancel";
				errorInfo = buildErrorJson(errorCode, code);
				
				break;
				
			case 100:
				String argument = lastUrl;
				// Falls back to the configured server URL when no executeAutoPatchUrl action has
				// supplied a URL yet.
				if (argument == null) {
					argument = MxpBaseProperties.patchServerUrl;
				}
				
				errorInfo = buildErrorJson(
						100,
						"mxp_resourceupdate_error_retrieveURL",
						argument
				);
				break;
				
			default:
				errorInfo = buildErrorJson(500, "mxp_resourceupdate_error_unknown");
				break;
			}

			callback.error(errorInfo);
		} catch (Exception e) {
			// If building or sending the error fails, the exception is logged and reported only.
			logException(e);
		}
	}
	
	public final void sendJavascript(String javascript) {
		activity.sendJavascript(javascript);
	}
	
	/**
	 * 지정한 URL에서 패치 정보를 요청한다. 결과는 sendSuccessCallback/sendFailCallback으로 전달된다.
	 */
	private void executeAutoPatchUrl(String url, CallbackContext callbackContext) {
		// Stored before the feature check so the asynchronous result goes to this call; a later
		// auto-patch call replaces it.
		callback = callbackContext;

		if (!MxpBaseProperties.useResourcePatch) {
			sendErrorWithMessage(
					callbackContext, 
					600, 
					"mxp_resourceupdate_error_unsupport"
			);
		} else {
			try {
				// Passes this as the ResourceUpdateIF listener, so the outcome arrives through
				// sendSuccessCallback or sendFailCallback.
				patchHelper.requestPatchInfo(url, this);
			} catch (Exception e) {
				sendUnknownError(callbackContext, e);
			}
		}
	}
	
	private void reportAndSendError(
			CallbackContext context,
			Exception e,
			int code, 
			String msg
			) {
		logException(e);
		sendErrorWithMessage(context, code, msg);
	}
	
	private void sendUnknownError(
			CallbackContext context,
			Exception e) {
		logException(e);
		context.error("unknown error");
	}

	private static void logException(Exception e) {
		LogUtil.log("ResourceUpdate", e);
		// Each exception goes both to the local log and to MXPReportHandler.
		MXPReportHandler.getInstance().reportException(e);
	}
	
	private void sendErrorWithMessage(
			CallbackContext callbackContext, 
			int errCode, 
			String messageKey,
			Object... args
			) {
		try {
			JSONObject errJsonObj = new JSONObject();
			errJsonObj.put("code", errCode);
			// Formats the localized message from the key and its arguments, for example the
			// retrieve-URL key with the patch URL as its argument.
			String message = StringResolver.getInstance().format(messageKey, args);
			errJsonObj.put("message", message);
			callbackContext.error(errJsonObj);
		} catch (JSONException e) {
			// If the JSON cannot be built, the call falls back to the plain string "unknown
			// error".
			sendUnknownError(callbackContext, e);
		}
	}
	
	/**
	 * Handles the response to retrievePatchList and answers the callback carried in the request
	 * data. The URL it keeps is only used to name the failing URL in error messages.
	 */
	public class RequestPatchInformation implements Listeners.RequestCallback  {		
		/**
		 * patch 정보를 요청하기 위한 API 서버 URL주소를 저장함.
		 */
		private final String patchUrl;

		public RequestPatchInformation(String url) {
			this.patchUrl = url;
		}

		@Override
		public void requestSendDataSize(HashMap<?,?> reqData, int current, int total, int percent) { }

		@Override
		public void requestReceiveDataSize(HashMap<?,?> reqData, int current, int total, int percent) { }

		@Override
		public void requestSuccessed(HashMap<?,?>reqData) {
			// With no callback there is nothing to answer, so the problem is only logged.
			CallbackContext context = getCallbackContext(reqData);
			if (context == null) {
				Exception e = new Exception(
						"CallbackContext is null in RequestPatchInformation.requestSuccessed.");
				logException(e);
				return;
			}
			try {
				if(!reqData.containsKey("responseCode")) {
					sendErrorWithMessage(context, 500, "mxp_resourceupdate_error_unknown");
					return;
				}

				final int statusCode = Integer.parseInt(getMapString(reqData, "responseCode", "0"));
				// Success requires a non-empty response that parses to an object containing
				// body.appPatch with patchCount above 0. For example,
				// {"body":{"appPatch":{"patchCount":"2"}}} answers success with the whole response
				// object; patchCount "0" or absent gives 201, and a missing part gives 100.
				if ( HttpUtil.isSuccessHttpCode(statusCode) ) {
					Object repDataObj = reqData.get("response");
					String rep = (repDataObj != null) ? repDataObj.toString() : "";
					if ( rep.isEmpty() ) {
						sendErrorWithMessage(context, 100, "mxp_resourceupdate_error_retrieveURL", this.patchUrl);
						return;
					}
					
					JSONObject repJson = new JSONObject(rep);
					if (!repJson.has("body")) {
						sendErrorWithMessage(context, 100, "mxp_resourceupdate_error_retrieveURL", this.patchUrl);
						return;
					}
					
					JSONObject body = repJson.getJSONObject("body");
					if (!body.has("appPatch")) {
						sendErrorWithMessage(context, 100, "mxp_resourceupdate_error_retrieveURL", this.patchUrl);
						return;
					}						
					
					JSONObject appPatch = body.getJSONObject("appPatch");
					String patchCount = appPatch.optString("patchCount", "0");
					if (Integer.parseInt(patchCount) <= 0) {
						String code = "mxp_resourceupdate_error_updateresourcenotexist";
						sendErrorWithMessage(context, 201, code);
						return;
					}
					
					context.success(repJson);
				} else {
					// A non-success HTTP code is answered with error 100 naming the requested URL.
					sendErrorWithMessage(context, 100, "mxp_resourceupdate_error_retrieveURL", this.patchUrl);
				}
			} catch (JSONException e) {
				String msg = "Invalid Parameter.";
				reportAndSendError(context, e, 400, msg);
			}
		}

		@Override
		public void requestFailed(HashMap<?,?>reqData) {
			CallbackContext context = getCallbackContext(reqData);
			
			if (context != null) {
				Object v = reqData.get("responseCode");
				// A missing responseCode is treated as 3, which falls through to error 100; only
				// 11 maps to the invalid-parameter 400 error.
				int statusCode = (v != null)? Integer.parseInt(v.toString()) 
						: 3;
				if (statusCode == 11) {
					final String MSG_KEY = "mxp_resourceupdate_error_invalidparam";
					sendErrorWithMessage(context, 400, MSG_KEY);
					return;
				}
				
				sendErrorWithMessage(context, 100, "mxp_resourceupdate_error_retrieveURL", this.patchUrl);
			} else {
				logException(new Exception("CallbackContext is null in RequestPatchInformation.requestFailed."));
			}
		}
	}

	/**
	 * Runs executePatch in two phases over the same index. The download phase covers entries 0 to
	 * patchCount-1. The decrypt-and-unzip phase then restarts at 0, and each unzip completion in
	 * onStatus triggers the next entry.
	 */
	public class RequestPatchExcute implements Listeners.RequestCallback, Listeners.StatusListener {
		private final JSONArray patchInfos;
		private final int patchCount;
		
		/**
		 * Updated on each successful download; the value from the last download is answered after
		 * the final unzip.
		 */
		public CallbackContext callbackContext;
		/**
		 * Version of the entry being processed; it is included in progress reports and saved once
		 * that entry has been unzipped.
		 */
		private String patchVersion;
		
		private final CallBackManager callbackManager;
		private final String appVersion;
		private final String jsCallbackName;
		private final JSONObject headers;
		private final String bodyData;
				
		/**
		 * Shared by both phases and reset to 0 between them, so progress reports show the file
		 * currently being handled.
		 */
		private int currentIndex = 0;
		
		public RequestPatchExcute(JSONArray patchInformation, int count, CallBackManager callBackManager,
				String appVersion, String jsCallBackName, JSONObject headers, String data) {
			this.patchInfos = patchInformation;
			this.patchCount = count;
			this.callbackManager = callBackManager;
			this.appVersion = appVersion;
			this.jsCallbackName = jsCallBackName;
			this.headers = headers;
			this.bodyData = data;
		}
		
		public final void downloadPatch(int i) {
			// patch zip download
			String downloadPath = UpdateUtil.externalDir.toString() + File.separator + UpdateUtil.tempDirName;
			try {
				JSONObject patchInfo = patchInfos.getJSONObject(i);
				String patchUrl = patchInfo.getString("patchUrl");
				patchVersion = patchInfo.getString("patchVersion");
				// The download starts only while UpdateUtil.updating is false.
				if(!UpdateUtil.updating) {
					patchHelper.downloadPatch(patchUrl, downloadPath, 
							"download_enc" + i + ".zip", this, callbackManager, headers, bodyData);
				}
			} catch (JSONException e) {
				// A malformed entry i is answered with code 201 through the callback manager's
				// context.
				reportAndSendError(callbackManager.getCallbackContext(),
						e, 201, "mxp_resourceupdate_error_unsupport");
			}
		}
		
		private void decryptPatch(final JSONArray patchInfoArrays, int idx) {
			// patch zip decrypt
			File encryptSrc   = new File(UpdateUtil.externalDir + File.separator + UpdateUtil.tempDirName + File.separator + "download_enc" + idx + ".zip");
			// The decrypted copy goes to baseDir's temp directory as download_{idx}.zip, the name
			// unzipInBackground is given.
			File decryptDest = new File(UpdateUtil.baseDir + File.separator + UpdateUtil.tempDirName + File.separator + "download_" + idx + ".zip");
			FileDecryptor fileDecryptor = new FileDecryptor(new AesDecryptor());
			try {
				// Requests twice the encrypted size: a 10 MB file checks for 20 MB free. A
				// negative deficit means there is enough space; otherwise the call is answered
				// with 203.
				if(UpdateUtil.getStorageDeficit(encryptSrc.length() << 1) < 0) {
					try {
						UpdateUtil.decryptFile(fileDecryptor, encryptSrc, decryptDest);
					} catch (Exception e) {
						reportAndSendError(callbackManager.getCallbackContext(),
								e, 301, "mxp_resourceupdate_error_decrypterror");
						return;
					}
					
					JSONObject patchInfo = patchInfoArrays.getJSONObject(idx);
					// Refreshes patchVersion for idx, because the download phase left it set to
					// the last entry.
					patchVersion = patchInfo.getString("patchVersion");
					
					// Unzip progress and completion come back through onStatus, since this object
					// is the listener.
					patchHelper.unzipInBackground("download_" + idx + ".zip", this);
				} else {
					sendErrorWithMessage(
							callbackManager.getCallbackContext(), 
							203, 
							"mxp_resourceupdate_error_nospace");
				}
			} catch (JSONException e) {
				logException(e);
			}
		}

		@Override
		public void requestSuccessed(HashMap<?,?> reqData) {
			
			CallbackContext context = getCallbackContext(reqData);
			if (context == null) {
				logException(new Exception("CallbackContext is null in RequestPatchExecute.requestSuccessed."));
				return;
			}
			
			if (!reqData.containsKey("responseCode")) {
				sendErrorWithMessage(context, 200, "mxp_resourceupdate_error_downloadURL");
				return;
			}
			
			Object repv = reqData.get("responseCode");
			int statusCode = (repv != null)? Integer.parseInt(repv.toString()) : 0;
			// Example with patchCount 3: the downloads of indexes 0 and 1 each start the next one.
			// After index 2, 2 < 2 is false, so the index resets to 0 and decryption begins.
			if ( HttpUtil.isSuccessHttpCode(statusCode) ) {
				//성공 처리, 다음 패치파일 다운로드 혹은 복호화
				this.callbackContext = context;
				if ( currentIndex < patchCount-1 ) {
					// download 
					downloadPatch(++currentIndex);
				} else {
					// decrypt
					currentIndex = 0;
					decryptPatch(this.patchInfos, currentIndex);
				}
			} else {
				//200오류 error 반환, 다운로드 실패
				sendErrorWithMessage(context,	200, "mxp_resourceupdate_error_downloadURL");
			}
		}

		@Override
		public void requestFailed(HashMap<?,?> reqData) {
			// With no callback to answer, a failed download is dropped.
			CallbackContext context = getCallbackContext(reqData);
			if (context == null) {
				return;
			}
			
			Object repv = reqData.get("responseCode");
			int statusCode = (repv != null)? Integer.parseInt(repv.toString())
					: 3;
			// Same code mapping as RequestPatchInformation, except that the generic failure here
			// is 200, a download error.
			if (statusCode == 11) {
				final String MSG_KEY = "mxp_resourceupdate_error_invalidparam";
				sendErrorWithMessage(context, 400, MSG_KEY);
				return;
			}
			
			sendErrorWithMessage(context, 200, "mxp_resourceupdate_error_downloadURL");
		}
		
		@Override
		public void requestSendDataSize(HashMap<?,?> reqData, int current, int total, int percent) { }

		@Override
		public void requestReceiveDataSize(HashMap<?,?> reqData, int current, int total, int percent) {
			// do nothing if there is no callback
			if ("".equals(this.jsCallbackName)) {
				return;
			}

			// currentIndex + 1 gives a 1-based file number, so the second file reports 2 of
			// patchCount.
			final JSONObject progress = buildProgressJson(
					total, percent, currentIndex + 1, patchCount,
					getMapString(reqData, "targetFileName", ""),
					"download");
			// Calls the named JavaScript function with the progress JSON as its argument.
			final String code = this.jsCallbackName + "(" + progress + ")";
			sendJavascript(code);
		}

		@Override
		public final void onStatus(int currentRatio, int totalRatio, String targetFileName) {
			JSONObject progress = buildProgressJson(
					currentRatio, totalRatio, currentIndex + 1, patchCount, 
					targetFileName,
					"extract");
			String jsCode = jsCallbackName + "(" + progress + ")";
			sendJavascript(jsCode);
			
			// Completion is detected only once currentRatio reaches totalRatio; earlier calls just
			// send extract progress.
			final int progressPercentage = (currentRatio < totalRatio) ? 0 : 100;
			if (progressPercentage == 100) {
				// 압축해제가 완료 되었기 때문에 download_X.zip(X는 인덱스)를 삭제한다.
				final String path =
						UpdateUtil.tempDirName
						+ File.separator
						+ "download_"
						+ currentIndex
						+ ".zip";
				// Removes this index's decrypted zip once it has been extracted.
				patchHelper.resetDir(path);
				// 저장 패치버전 저장 처리.
				final Context ctx = MXPApplication.getContext();
				// The saved version is the one for the index just unzipped, so after an
				// interrupted run it reflects the last fully extracted patch.
				PrefManager.getInstance(ctx).putValue(
						PrefManager.PatchKey.currentPatchVersion.name(), patchVersion);
				
				// current patch version 업데이트.
				sendJavascript("device.patchVersion = " + toJsLiteral(patchVersion) + ";");
				
				// With more files left, the next one is decrypted; after the last one, cleanup and
				// the final success follow.
				if( currentIndex < patchCount-1 ){
					// decrypt next patch file
					decryptPatch(patchInfos, ++currentIndex);
				} else {
					// Runs on the UI thread because WebView methods such as clearCache must be
					// called there. It removes the temp directory, clears the web view cache and
					// then answers success.
					activity.runOnUiThread(() -> {
						patchHelper.resetDir(UpdateUtil.tempDirName);
						UpdateUtil.delegator.getAppView().clearCache(true);
						
						callbackContext.success();
					});
				}
			}
		}
				
		/**
		 * Produces {appVersion, patchVersion, status, current:{progress, updateFileCount,
		 * targetFileName}, total:{progress, updateFileCount}}, where status is "download" or
		 * "extract".
		 */
		private JSONObject buildProgressJson(int progress, int total, int currentIndex, int totalIndex, 
				String targetFileName, String action){
			JSONObject jsonObject = new JSONObject();
			try {

				jsonObject.put(PrefManager.PatchKey.appVersion.name(), appVersion);				
				jsonObject.put("patchVersion", patchVersion);
				jsonObject.put("status", action);
				
				JSONObject currentjson = new JSONObject();
				currentjson.put("progress", progress);
				currentjson.put("updateFileCount", currentIndex);
				currentjson.put("targetFileName", targetFileName);
				
				JSONObject sumjson = new JSONObject();
				sumjson.put("progress", total);
				sumjson.put("updateFileCount", totalIndex);

				
				jsonObject.put("current", currentjson);
				jsonObject.put("total", sumjson);
				
			} catch (JSONException e) {
				logException(e);
			}
			return jsonObject;
		}
	}
	
	/**
	 * Reads the CallBackManager stored under "callBackManager"; returns null when that key is
	 * absent or holds another type.
	 */
	private static CallbackContext getCallbackContext(HashMap<?, ?> data)
	{
		CallbackContext context = null;
		
		Object v = data.get("callBackManager");
		if (v instanceof CallBackManager) {
			context = ((CallBackManager)v).getCallbackContext();
		}
		
		return context;
	}
	
	/**
	 * Makes the value safe to place in a JavaScript assignment: "12" stays 12, "1.0.3" becomes the
	 * quoted string "1.0.3", and null becomes null.
	 */
	private static String toJsLiteral(String value) {
		if (value == null) {
			return "null";
		}
		try {
			Long.parseLong(value);
			return value;
		} catch (NumberFormatException e) {
			return JSONObject.quote(value);
		}
	}
	
	/**
	 * Returns the default when the key is absent or maps to null; otherwise returns the value's
	 * toString.
	 */
	private static String getMapString(HashMap<?, ?> map, String key, String defaultValue) {
		
		String value = defaultValue;
		
		Object v = map.get(key); 
		if (v != null) { 
			value = v.toString();  
		}
		
		return value;
	}
	
	/**
	 * Builds the same {code, message} shape as sendErrorWithMessage but returns it, letting
	 * JSONException propagate to the caller.
	 */
	private static JSONObject buildErrorJson(int code, String key, Object... args) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("code", code);
		final String msg = StringResolver.getInstance().format(key, args);
		obj.put("message", msg);
		return obj;
	}
}
