/*
 * Exposes multi-webview commands to JavaScript as a Cordova plugin. execute reads the action name
 * and its JSON arguments, checks them, and passes the work to a MultiWebviewActions controller.
 * Presence checks and the id list come from the shared MMultiWebviewManager singleton. initialize
 * must run first, because it creates the controller and registers the main activity's own web view
 * in the manager. Argument problems reach the JS side as a code/message object from
 * buildErrorJson, and every branch returns true, so Cordova treats each of these actions as
 * handled.
 */
package com.solvador.command.multiwebview.bridge;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.multiwebview.MMultiError;
import com.solvador.command.multiwebview.MMultiWebviewManager;
import com.solvador.command.multiwebview.MultiWebviewActions;
import com.solvador.command.multiwebview.config.MultiWebviewConfig;
import com.solvador.command.multiwebview.config.MultiWebviewConfig.MultiWebviewConfigBuilder;
import com.solvador.command.multiwebview.config.MultiWebviewItem;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MultiWebViewに関する動作を集約するクラス
 *
 */
public class BMultiWebview extends CordovaPlugin {
	/**
	 * Created once in initialize and reused by every later action; execute needs it to be
	 * non-null.
	 */
	private MultiWebviewActions controller = null;

	/**
	 * js側から送られてきた時に使用するParameter用Enum
	 *
	 */
	private enum MultiWebviewProperties {
		/**
		 * Each constant's name() is the literal JSON key that the open action reads, so renaming a
		 * constant changes the key the JS side must send.
		 */
		strUrl,
		uniqueId,
		refresh,
		customData,
		clearCache,
		clearSessionCache,
		enableViewportScale,
		transitionDirection,
		transitionDuration,
		hide,
		reqHeaderValues
	}

	/**
	 * The constant names become the keys "code" and "message" of the error object sent to JS.
	 */
	private enum ErrorKey {
		code,
		message
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		if(controller == null){
			controller = new MultiWebviewActions((MXPBaseActivity)cordova.getActivity());
		}
		// The main activity's own web view starts the stack as its bottom item, with the id "";
		// a new main web view starts a new stack.
		MXPWebView hostView = (MXPWebView) webView.getView();
		MultiWebviewItem hostItem = MMultiWebviewManager.getInstance().findWebviewByView(hostView);
		// The host is registered again when its view isn't found, or when the item found holds a
		// different view. Only main activities do this, and clear() removes every earlier item
		// first, so ids registered before stop resolving.
		if (((MXPBaseActivity) cordova.getActivity()).getMxpBaseDelegator().isMainActivty() && (hostItem == null || hostItem.getWebView() != hostView)) {
			MMultiWebviewManager.getInstance().clear();
			MMultiWebviewManager.getInstance().addWebview(new MultiWebviewItem(new MultiWebviewConfigBuilder("").build(), hostView));
		}
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

		LogUtil.log("BMultiWebview", "execute call, action : " + action + ", data : " + data.toString());

		// Every key except hide and reqHeaderValues is read with a get method, so a missing or
		// mistyped required key throws and ends in the catch as INVALID_PARAMETER.
		if(action.equals("open")){
			try {

				//JsonObjectからパラメータを取り出す
				JSONObject jsonobject = data.getJSONObject(0);
				String uniqueId = jsonobject.getString(MultiWebviewProperties.uniqueId.name());
				String url = jsonobject.getString(MultiWebviewProperties.strUrl.name());
				// refresh, clearCache and clearSessionCache must be JSON booleans or the strings
				// "true"/"false", which getBoolean also accepts.
				boolean refresh = jsonobject.getBoolean(MultiWebviewProperties.refresh.name());
				JSONObject customData = jsonobject.getJSONObject(MultiWebviewProperties.customData.name());
				boolean clearCache = jsonobject.getBoolean(MultiWebviewProperties.clearCache.name());
				boolean clearSessionCache = jsonobject.getBoolean(MultiWebviewProperties.clearSessionCache.name());
				String transitionDirection = jsonobject.getString(MultiWebviewProperties.transitionDirection.name());
				// getInt accepts numbers and numeric strings and truncates fractions, e.g. 300.7
				// becomes 300.
				int transitionDuration = jsonobject.getInt(MultiWebviewProperties.transitionDuration.name());
				// optBoolean yields false when hide is absent, the same as the builder default.
				boolean hide = jsonobject.optBoolean(MultiWebviewProperties.hide.name());

				//クラスを生成(MultiWebviewConfig)
				MultiWebviewConfigBuilder builder = new MultiWebviewConfigBuilder(uniqueId)
				.setUrl(url)
				.setRefresh(refresh)
				.setCustomData(customData)
				.setClearCache(clearCache)
				.setClearSessionCache(clearSessionCache)
				.setTransitionDirection(transitionDirection)
				.setTransitionDuration(transitionDuration)
				.setHide(hide);
				// Without reqHeaderValues the builder keeps its empty JSONObject default.
				if (jsonobject.has(MultiWebviewProperties.reqHeaderValues.name())) {
					JSONObject reqHeaderValues = jsonobject.getJSONObject(MultiWebviewProperties.reqHeaderValues.name());
					builder.setReqHeaderValues(reqHeaderValues);
				}
				MultiWebviewConfig config = builder.build();

				if(config == null){
					//エラーメッセージを送る
					callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
					return true;
				}

				// An empty id or URL stops here before the controller is called; the host web view
				// is registered under "", so that id can't be opened from JS.
				if(config.getUniqueId() == null || "".equals(config.getUniqueId())){
					//IDが無い場合
					callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
					return true;
				}

				if(config.getUrl() == null || "".equals(config.getUrl())){
					//URLが無い場合
					callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
					return true;
				}

				//オープン
				controller.open(config, callbackContext);

				// Returns here and skips the success() at the end of execute, because open alone
				// hands the callback to the controller, which reports the result.
				return true;

			} catch (JSONException e) {

				//例外発生時の処理、エラーメッセージを送る
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("BMultiWebview", e);
				callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));

				return true;
			}

		} else if(action.equals("close")){

			// close, show and hide take the same arguments: [id, direction?, duration?]. isNull is
			// true both for JSON null and for an index past the end, so ["page2"] runs with
			// direction "" and duration 1000.
			try {
				//第一引数
				if(data.isNull(0)){
					//エラーメッセージを送る
					callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
					return true;
				}

				//WebviewID
				String webviewId = data.getString(0);
				String transitionDirection  = "";
				int transitionDuration = 1000;

				//第二引数
				if(!data.isNull(1)){
					transitionDirection = data.getString(1);
				}

				//第三引数
				if(!data.isNull(2)){
					transitionDuration = data.getInt(2);
				}

				//存在チェック
				if(!MMultiWebviewManager.getInstance().containsWebview(webviewId)){
					//webview情報が無い場合はエラーメッセージを送る
					callbackContext.error(buildErrorJson(MMultiError.NOT_FOUND_WEBVIEW));
					return true;
				}

				//クローズ
				controller.close(webviewId, transitionDirection,transitionDuration);

			} catch (JSONException e) {

				//例外発生時の処理、エラーメッセージを送る
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("BMultiWebview", e);
				callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
				return true;
			}
		} else if(action.equals("show")){

			try {
				//第一引数
				if(data.isNull(0)){
					//エラーメッセージを送る
					callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
					return true;
				}

				//WebviewID
				String webviewId = data.getString(0);
				String transitionDirection  = "";
				int transitionDuration = 1000;

				//第二引数
				if(!data.isNull(1)){
					transitionDirection = data.getString(1);
				}

				//第三引数
				if(!data.isNull(2)){
					transitionDuration = data.getInt(2);
				}

				//存在チェック
				if(!MMultiWebviewManager.getInstance().containsWebview(webviewId)){
					//webview情報が無い場合はエラーメッセージを送る
					callbackContext.error(buildErrorJson(MMultiError.NOT_FOUND_WEBVIEW));
					return true;
				}

				//表示
				controller.showWebview(webviewId, transitionDirection,transitionDuration);

			} catch (JSONException e) {

				//例外発生時の処理、エラーメッセージを送る
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("BMultiWebview", e);
				callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
				return true;
			}
		} else if(action.equals("hide")){

			try {
				//第一引数
				if(data.isNull(0)){
					//エラーメッセージを送る
					callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
					return true;
				}

				//WebviewID
				String webviewId = data.getString(0);
				String transitionDirection  = "";
				int transitionDuration = 1000;

				//第二引数
				if(!data.isNull(1)){
					transitionDirection = data.getString(1);
				}

				//第三引数
				if(!data.isNull(2)){
					transitionDuration = data.getInt(2);
				}

				//存在チェック
				if(!MMultiWebviewManager.getInstance().containsWebview(webviewId)){
					//webview情報が無い場合はエラーメッセージを送る
					callbackContext.error(buildErrorJson(MMultiError.NOT_FOUND_WEBVIEW));
					return true;
				}

				//非表示
				controller.hideWebview(webviewId, transitionDirection,transitionDuration);

			} catch (JSONException e) {

				//例外発生時の処理、エラーメッセージを送る
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("BMultiWebview", e);
				callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
				return true;
			}
		} else if(action.equals("sendData")){
			try {
				//送信元
				String sourceWebviewId = data.getString(0);
				//送信先
				String targetWebviewid = data.getString(1);
				//データ
				JSONObject customData = data.getJSONObject(2);

				//存在チェック
				if(!MMultiWebviewManager.getInstance().containsWebview(targetWebviewid)){
					//webview情報が無い場合はエラーメッセージを送る
					callbackContext.error(buildErrorJson(MMultiError.NOT_FOUND_WEBVIEW));
					return true;
				}

				// Only the target id was checked against the manager; the source id is passed to
				// the controller as given.
				controller.sendDataTo(sourceWebviewId, targetWebviewid, customData);

			} catch (JSONException e) {

				//例外発生時の処理、エラーメッセージを送る
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("BMultiWebview", e);
				callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
				return true;
			}
		} else if(action.equals("sendDataAllWebview")){
			try {

				//イベント名
				String eventName = data.getString(0);
				//データ
				JSONObject customData = data.getJSONObject(1);

				// No id is involved here, so there is no presence check before broadcasting.
				controller.broadcastData(eventName, customData);

			} catch (JSONException e) {

				//例外発生時の処理、エラーメッセージを送る
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("BMultiWebview", e);
				callbackContext.error(buildErrorJson(MMultiError.INVALID_PARAMETER));
				return true;
			}
		} else if(action.equals("getWebviewList")){
			// Ids come in the manager's own order, including the host's "" when initialize
			// registered it.
			ArrayList<String> webviewIds = MMultiWebviewManager.getInstance().getWebviewIds();
			JSONArray json = new JSONArray(webviewIds);
			callbackContext.success(json);
			return true;
		}

		// Reached by close, show, hide, sendData and sendDataAllWebview after their controller
		// call, and by any unrecognized action, which therefore also receives success.
		callbackContext.success();
		return true;
	}

	/**
	 * Builds {code, message} from the MMultiError. If a put fails, the exception is reported and
	 * logged, and the possibly partial object is still returned so the caller has something to
	 * send.
	 */
	public static JSONObject buildErrorJson(MMultiError error) {
		JSONObject errorJson = new JSONObject();
		try {
			errorJson.put(ErrorKey.code.name(), error.getCode());
			errorJson.put(ErrorKey.message.name(), error.getMessage());
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("BMultiWebview", e);
		}
		return errorJson;
	}
}
