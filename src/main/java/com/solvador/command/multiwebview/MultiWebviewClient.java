/*
 * A WebViewClient for multi webviews that turns page loads into loadStart and loadStop events for
 * the manager. It also handles load errors. Events are sent only for loads that start after
 * enableEvents arms the flag, and onPageFinished clears the flag. On an error it either goes back
 * and closes the webview with a MALFORMED_URL error, or redirects to the configured error page.
 */
package com.solvador.command.multiwebview;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MXPWebViewClient;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.multiwebview.bridge.BMultiWebview;
import com.solvador.command.multiwebview.config.MultiWebviewConfig;
import com.solvador.command.multiwebview.config.MultiWebviewItem;

import org.json.JSONObject;

public final class MultiWebviewClient extends MXPWebViewClient {
  
	/**
	 * Set by enableEvents and cleared after every finished page, so later navigations send no
	 * events until the flag is enabled again.
	 */
	private boolean eventsEnabled = false;
	private MXPBaseActivity activity = null;


	/**
	 * 
	 * @param engine
	 */
	public MultiWebviewClient(MXPSystemWebViewEngine engine) {
		super(engine);

		// The activity comes from the engine; it is needed to check the error page and to build a
		// MultiWebviewActions for closing.
		activity = (MXPBaseActivity)engine.getMxpActivity();
	}

	/**
	 * Enables the load start/stop events for the next page load; the argument is ignored.
	 * @param enabled 
	 */
	public final void enableEvents(boolean enabled) {
		eventsEnabled = true;
	}


	/**
	 * Without an error page, goes back and closes this webview with an error
	 * callback; otherwise redirects to the error page.
	 * @param view
	 * @param errorCode
	 * @param description
	 * @param failingUrl
	 */
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {		
		// Each error checks the error page again through the delegator, and an empty errorPage
		// means no page exists.
		MxpBaseProperties.setErrorPage(activity.getMxpBaseDelegator().checkPageExist(MxpBaseProperties.errorPage));

		if ("".equals(MxpBaseProperties.errorPage)) {
		    // With no error page, a small HTML page runs history.back(). The webview is then
		    // closed with no transition, and the stored callback receives MALFORMED_URL whatever
		    // errorCode was.
		    view.loadDataWithBaseURL(failingUrl, "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {history.back();} </script></head><body onload='javascript:loadFinish();'></body></html>", "text/html", "utf-8", failingUrl);
			
			MultiWebviewActions action = new MultiWebviewActions(activity);

			MultiWebviewItem item = MMultiWebviewManager.getInstance().findWebviewByView((MXPWebView) view);
			if (item != null) {
				action.close(item.getConfig().getUniqueId(), "", -1);
				if (item.getCallback() != null) {
					item.getCallback().error(BMultiWebview.buildErrorJson(MMultiError.MALFORMED_URL));
				}
			}
			return;
		} 
		// Otherwise the loaded page calls location.replace with the error page, which replaces the
		// current history entry instead of adding a new one.
		view.loadDataWithBaseURL(failingUrl, "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {location.replace('" + MxpBaseProperties.errorPage + "')} </script></head><body onload='javascript:loadFinish();'></body></html>", "text/html", "utf-8", failingUrl);

	}
    

	/**
	 * page start event.
	 */
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {

		// An event is sent only when the flag is armed and the view belongs to a registered item.
		if (eventsEnabled) {
			MMultiWebviewManager manager = MMultiWebviewManager.getInstance();
			MXPWebView nwebView = (MXPWebView) view;
			MultiWebviewItem item = manager.findWebviewByView(nwebView); 
			if (item != null) {
				MultiWebviewConfig conf = item.getConfig(); 
				JSONObject event = MMultiWebviewManager.buildEventJson(MMultiWebviewManager.EventType.loadStart, conf);
				MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.loadStart, nwebView, event);
			}
		}
		super.onPageStarted(view, url, favicon);
	}

	/**
	 * page finished event.
	 */
	@Override
	public final void onPageFinished(WebView view, String url) {
		if (eventsEnabled) {
			MMultiWebviewManager manager = MMultiWebviewManager.getInstance();
			MXPWebView nwebView = (MXPWebView) view;
			MultiWebviewItem item = manager.findWebviewByView(nwebView);
			if (item != null) {
				MultiWebviewConfig conf = item.getConfig();
				JSONObject event = MMultiWebviewManager.buildEventJson(MMultiWebviewManager.EventType.loadStop, conf);
				MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.loadStop, nwebView, event);
			}
		}
		// Cleared whether or not an event was sent, so each enableEvents call covers one finished
		// load.
		eventsEnabled = false;
		super.onPageFinished(view, url);
	}

}
