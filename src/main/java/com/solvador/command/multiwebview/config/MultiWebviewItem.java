package com.solvador.command.multiwebview.config;

import android.graphics.drawable.Drawable;

import com.solvador.command.MXPWebView;

import org.apache.cordova.CallbackContext;

/**
 * One webview of the stack in MMultiWebviewManager: its config, its view, the callback of the
 * open call and the snapshot painted behind the views above it.
 */
public final class MultiWebviewItem {

	private final MultiWebviewConfig config;
	private final MXPWebView webView;
	private CallbackContext callback;
	private Drawable background;

	/**
	 * The callback and background start as null until they are set.
	 */
	public MultiWebviewItem(MultiWebviewConfig config, MXPWebView webView) {
		this.config = config;
		this.webView = webView;
	}

	public final MultiWebviewConfig getConfig() {
		return config;
	}

	public final MXPWebView getWebView() {
		return webView;
	}

	/**
	 * @return the callback of the last open call, null for a view opened hidden
	 */
	public final CallbackContext getCallback() {
		return callback;
	}

	/**
	 * Each open call replaces this, so getCallback answers only the latest open.
	 */
	public final void setCallback(CallbackContext callback) {
		this.callback = callback;
	}

	/**
	 * @return the last snapshot of the screen taken for this view
	 */
	public final Drawable getBackground() {
		return background;
	}

	public final void setBackground(Drawable background) {
		this.background = background;
	}

	/**
	 * Same as setBackground.
	 */
	public final void setSnapshot(Drawable snapshot) {
		this.background = snapshot;
	}
}
