package com.solvador.api;

import android.content.Context;

import com.solvador.command.MXPWebView;
import com.solvador.log.LogUtil;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Cordova's system web view engine over an MXPWebView, whose web view and bridge use the engine's
 * own plugin manager (com.solvador.api.PluginManager).
 */
public class MXPSystemWebViewEngine extends SystemWebViewEngine {

	/**
	 * The web view is always an MXPWebView, so the activity can cast getView() to it.
	 */
	public MXPSystemWebViewEngine(Context context, CordovaPreferences preferences) {
		super(new MXPWebView(context), preferences);
	}

	/**
	 * Replaces the plugin manager that Cordova made for the web view with the engine's own, for the
	 * web view and for the bridge alike.
	 */
	@Override
	public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client,
			CordovaResourceApi resourceApi, org.apache.cordova.PluginManager pluginManager,
			NativeToJsMessageQueue nativeToJsMessageQueue) {
		// Built from the entries Cordova already read, so the same plugins stay registered.
		PluginManager mxpPluginManager = new PluginManager(parentWebView, cordova, pluginManager.getPluginEntries());
		try {
			// CordovaWebViewImpl keeps its plugin manager in a private field. If this fails, the
			// error is logged, and the web view keeps Cordova's manager while the bridge below
			// gets the engine's own.
			Field field = CordovaWebViewImpl.class.getDeclaredField("pluginManager");
			field.setAccessible(true);
			field.set(parentWebView, mxpPluginManager);
		} catch (ReflectiveOperationException e) {
			LogUtil.log("MXPSystemWebViewEngine", e);
		}
		super.init(parentWebView, cordova, client, resourceApi, mxpPluginManager, nativeToJsMessageQueue);
	}

	/**
	 * Only valid when the host activity is an MxpActivity; otherwise the cast throws.
	 */
	public MxpActivity getMxpActivity() {
		return (MxpActivity) cordova.getActivity();
	}

	public boolean canGoForward() {
		return webView.canGoForward();
	}

	public void goForward() {
		webView.goForward();
	}
}
