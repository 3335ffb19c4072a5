package com.solvador.nativeapi.webview;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;

/**
 * Base of the JavaScript-side listeners: dialogs and bridge calls. Each hook returns true to let
 * the default handling go on; false means the plugin answered the dialog or vetoed the call.
 */
public abstract class MXPHybridEnginePlugin {

	/**
	 * The handler sets the context only for plugins it creates from the configuration, not for
	 * those added through addJsPlugin.
	 */
	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean onAlertExecute(MXPBaseActivity activity, WebView view, String url, String message, JsResult result) {
		return true;
	}

	public boolean onConfirmExecute(MXPBaseActivity activity, WebView view, String url, String message, JsResult result) {
		return true;
	}

	/**
	 * A plugin returning false has to confirm or cancel the result, because the page waits on it.
	 */
	public boolean onPromptExecute(MXPBaseActivity activity, WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return true;
	}

	/** Called before a bridge call reaches its Cordova plugin; false drops the call. */
	public boolean onBridgeExecute(MXPBaseActivity activity, WebView view, String service, String action, String callbackId, String rawArgs) {
		return true;
	}
}
