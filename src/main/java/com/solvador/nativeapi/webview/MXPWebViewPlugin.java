package com.solvador.nativeapi.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.command.MXPBaseActivity;

/**
 * Base of the web view listeners. Each hook returns true to let the web view's default handling go
 * on, false when the plugin has handled the event.
 */
public abstract class MXPWebViewPlugin {

	/**
	 * The handler sets the context only for plugins it creates from the configuration, not for
	 * those added through addWebviewPlugin.
	 */
	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Each argument is an array, so a plugin can replace its element and later plugins see the
	 * replacement.
	 */
	public boolean onWebViewCreate(MXPBaseActivity activity, WebView[] view, WebViewClient[] client, WebChromeClient[] chrome) {
		return true;
	}

	public boolean onWebViewClose(MXPBaseActivity activity, WebView view, String url) {
		return true;
	}

	/**
	 * Returning false also keeps the loading overlay, which is called after the listed plugins,
	 * from seeing the event.
	 */
	public boolean onPageLoadingStart(MXPBaseActivity activity, WebView view, String url, Bitmap favicon) {
		return true;
	}

	public boolean onPageLoadingFinish(MXPBaseActivity activity, WebView view, String url) {
		return true;
	}

	public boolean onPageLoadingError(MXPBaseActivity activity, WebView view, int errorCode, String description, String failingUrl) {
		return true;
	}

	/** false keeps the web view from loading the url. */
	public boolean onPageLink(MXPBaseActivity activity, WebView view, String url) {
		return true;
	}

	/** false consumes the key. */
	public boolean onKeyDown(MXPBaseActivity activity, int keyCode, KeyEvent event) {
		return true;
	}

	/** false consumes the key event. */
	public boolean dispatchKeyEvent(MXPBaseActivity activity, KeyEvent event) {
		return true;
	}
}
