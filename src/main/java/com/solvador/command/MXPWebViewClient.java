/*
 * Extends Cordova's system web view client so page events reach the app's native plugin handler,
 * which is looked up from the owning activity on each event. Page start, finish and error are
 * forwarded to that handler. Link navigation is vetoed unless the handler accepts the link.
 * Finished pages other than about:blank also get a profile applied.
 */
package com.solvador.command;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.solvador.MXPApplication;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.log.LogUtil;
import com.solvador.log.profile.ProfileUtil;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MXPWebViewClient extends SystemWebViewClient {
	
	private MXPBaseActivity activity;
    private final String logTag = "MXPWebViewClient";

	public MXPWebViewClient(SystemWebViewEngine parentEngine) {
		super(parentEngine);

		// The activity is only set when the engine is the app's own engine type; otherwise it
		// stays null and is passed as null to every handler lookup.
		if (parentEngine instanceof MXPSystemWebViewEngine) {
			MXPSystemWebViewEngine privateEngine = (MXPSystemWebViewEngine) parentEngine;
			activity =  (MXPBaseActivity) privateEngine.getMxpActivity();
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		MXPApplication.getNativePluginHandler(activity).onPageLoadingStart(activity, view , url, favicon);
	}
	
	@Override
	public void onPageFinished (WebView view, String url){
		// The profile is applied before superclass handling and before the plugin handler hears of
		// the finish, so about:blank loads skip it.
		if(!url.equals("about:blank")){
			ProfileUtil.useProfile(view);
		}
		super.onPageFinished(view, url);
		MXPApplication.getNativePluginHandler(activity).onPageLoadingFinish(activity, view, url);
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		LogUtil.log(logTag, "Engine : onLoadResource [ url = " + url + " ]");
		super.onLoadResource(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// The superclass is not called here, so the plugin handler's reaction is the only error
		// handling.
		MXPApplication.getNativePluginHandler(activity).onPageLoadingError(activity, view, errorCode, description, failingUrl);
	}

	@Override
	public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
		
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A true result from onPageLink lets Cordova decide, with the view's link-override flag
		// set only for that call; a false result returns true, so the WebView does not load the
		// URL. The view must be an MXPWebView or the cast fails.
		if(MXPApplication.getNativePluginHandler(activity).onPageLink(activity, view, url)){
			((MXPWebView) view).setLinkOverride(true);
			boolean result = super.shouldOverrideUrlLoading(view, url);
			((MXPWebView) view).setLinkOverride(false);
			return result;
		}else{
			return true;
		}

	}

	@Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A static property chooses the path: when set, the handler proceeds with the load;
        // otherwise Cordova's default handling applies.
        if (MxpBaseProperties.allowedUntrustedCertificate) {
			handler.proceed();
		} else {
			super.onReceivedSslError(view, handler, error);
		}
	}
}
