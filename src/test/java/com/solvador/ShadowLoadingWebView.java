package com.solvador;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's web view, keeping every page and script it is given to load (Robolectric's keeps
 * only the last), so that the host can show each one.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {

	/**
	 * Every URL handed to loadUrl in load order, javascript: calls included. Nothing here clears
	 * it, so it keeps growing for the life of the view.
	 */
	public final List<String> loads = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		// Calling super first keeps Robolectric's last-loaded URL as before, so getLastLoadedUrl
		// still answers alongside this list.
		super.loadUrl(url, additionalHttpHeaders);
		loads.add(url);
	}
}
