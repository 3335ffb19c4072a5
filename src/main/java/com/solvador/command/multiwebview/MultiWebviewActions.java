/*
 * Opens, closes, shows and hides extra Cordova webviews stacked in the activity's root layout, and
 * passes JSON messages between them. The public entry points post their work to the UI thread,
 * while show and hide run on whatever thread calls them. Each step looks up items by id or by view
 * in the shared MMultiWebviewManager singleton, and uses a fallback item for the view beneath.
 * Before a transition, the root layout is captured as a drawable and set as the root background,
 * so the old screen stays behind the moving view. An MMultiWebviewControler then finishes the
 * step: at once when createAnimation returns null, or otherwise as the animation's listener.
 */
package com.solvador.command.multiwebview;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvador.MXPApplication;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebChromeClient;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.main.MainJsPlugin;
import com.solvador.command.main.MainWebViewPlugin;
import com.solvador.command.multiwebview.config.MultiWebviewConfig;
import com.solvador.command.multiwebview.config.MultiWebviewItem;
import com.solvador.log.LogUtil;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs multi webview actions (open, close, show, hide, data exchange) on the UI thread.
 */
public final class MultiWebviewActions {

	/**
	 * Used to post work to the UI thread, build Cordova views, and reach the root layout that
	 * holds every multi webview.
	 */
	MXPBaseActivity activity;
	/**
	 * Passed to HttpUtil.parseHeaderValue and LogUtil so that header parsing and JSON failures are
	 * logged under one tag.
	 */
	private final String logTag = "MMultiWebview";

	public MultiWebviewActions(MXPBaseActivity activity) {
		this.activity = activity;
	}

	
	/**
	 * open web page.
	 * @param config 
	 * @param callback
	 */
	public final void open(final MultiWebviewConfig config, final CallbackContext callback) {
		// The whole decision runs on the UI thread because every branch creates, moves or loads
		// views.
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// A unique id that is already registered is brought back with reopenWebview, so
				// the same id never gets a second view.
				if (MMultiWebviewManager.getInstance().containsWebview(config.getUniqueId())) {
					reopenWebview(config, callback);
				} else {
					// wants to create invisible cordova view
					if (config.isHide()) {
						// Hidden branch: the view is built and starts loading but stays GONE, gets
						// no transition, and does not store the callback.
						CordovaWebView cordovaView = activity.makeWebView();

						// Saved before the new view is created and restored near the end of this
						// branch, so the visible page remains the current app view.
						MXPWebView currentAppView = activity.getAppView();

						activity.createViews(cordovaView);

						// Cordova setup is done only when the freshly made view is not yet
						// initialized.
						if (!cordovaView.isInitialized()) {
							activity.cordovaWebviewInit(cordovaView);
						}
						MainJsPlugin jsPlugin = new MainJsPlugin();
						jsPlugin.setContext(activity);
						MainWebViewPlugin webviewPlugin = new MainWebViewPlugin();
						webviewPlugin.setContext(activity);
						
						// A new pair of main plugins is registered with the native plugin handler
						// for each webview that is created.
						MXPApplication.getNativePluginHandler(activity).addJsPlugin(jsPlugin);
						MXPApplication.getNativePluginHandler(activity).addWebviewPlugin(webviewPlugin);

						// === Initialize everything ===
						WebView[] webViews = new WebView[] { (MXPWebView) cordovaView.getView() };
						// The clients and views are wrapped in one-element arrays because
						// onWebViewCreate takes arrays.
						WebViewClient[] webViewClients = new WebViewClient[] { new MultiWebviewClient((MXPSystemWebViewEngine) cordovaView.getEngine()) };
						WebChromeClient[] webViewChromeClients = new WebChromeClient[] { new MXPWebChromeClient((MXPSystemWebViewEngine) cordovaView.getEngine()) };

						webViews[0].setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
						// The id comes from newViewId so that it is unique in the activity, which
						// isTopmost relies on when it compares ids.
						webViews[0].setId(newViewId());
						webViews[0].setWebViewClient(webViewClients[0]);
						webViews[0].setWebChromeClient(webViewChromeClients[0]);
						webViews[0].setVisibility(View.GONE);

						// Lets the native plugin handler act on the view and its clients before
						// the first page load.
						MXPApplication.getNativePluginHandler(activity).onWebViewCreate(activity, webViews, webViewClients, webViewChromeClients);

						activity.setCurrentAppView(currentAppView); 
						
						// Insert MultiWebview, and set refer to CordovaWebView
						final MultiWebviewItem currentItem = new MultiWebviewItem(config, (MXPWebView) webViews[0]); 
						// The item is inserted at position 0 through insertWebview, whereas
						// createWebview appends with addWebview.
						MMultiWebviewManager.getInstance().insertWebview(0, currentItem);

						// changePagePath rewrites the configured URL before loading; the same
						// rewrite is used in createWebview and in reopenWebview.
						String url = MxpBaseProperties.changePagePath(config.getUrl());
						((MultiWebviewClient)webViewClients[0]).enableEvents(true);
						// Custom request headers are used only when parsing yields a non-empty
						// map; a null or empty result falls back to a plain loadUrl.
						Map<String,String> overriddenHeaders = HttpUtil.parseHeaderValue(logTag, config.getReqHeaderValues());
						if(overriddenHeaders != null && overriddenHeaders.size() > 0) {
							webViews[0].loadUrl(url, overriddenHeaders);
						} else {
							webViews[0].loadUrl(url);
						}
						// Added without an index, so the view is appended after the other children
						// and is not child 0, which isTopmost treats as the top.
						activity.getRootLayout().addView(webViews[0]);

						// Returns so that createWebview is skipped for hidden views.
						return;
					}

					createWebview(config, callback);
				}
			} 
		});
	}

	/**
	 * close web page.
	 * @param webviewId
	 * @param transDir
	 * @param transTime
	 */
	public final void close(final String webviewId, final String transDir, final int transTime) {
		// Closes only when the id is registered and the item can be found; any other id is ignored
		// without a callback.
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				MultiWebviewItem item = MMultiWebviewManager.getInstance().findWebview(webviewId); 
				
				if (MMultiWebviewManager.getInstance().containsWebview(webviewId) && item != null) {
					WebviewTransitions.closeWebview(activity, item, webviewId, transDir, transTime);
				}
			} 
		});
	}

	/**
	 * show view.
	 * @param webviewId
	 * @param transDir
	 * @param transTime
	 */
	public final void showWebview(final String webviewId, final String transDir, final int transTime) { 
		// Only moves the show call onto the UI thread; show itself does not post.
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				show(webviewId, transDir, transTime);
			}
		});
	}

	/**
	 * hide web page.
	 * @param webviewId
	 * @param transDir
	 * @param transTime
	 */
	public final void hideWebview(final String webviewId, final String transDir, final int transTime) {
		// Only moves the hide call onto the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				hide(webviewId, transDir, transTime); 
			}
		});
	}

	/**
	 * create web page.
	 * @param config
	 * @param callback
	 */
	private void createWebview(MultiWebviewConfig config, CallbackContext callback) {
		// Builds a visible webview with the same steps as the hidden branch of open, then places
		// it on top of the others with a transition.
		CordovaWebView cordovaView = activity.makeWebView();

		activity.createViews(cordovaView);

		if (!cordovaView.isInitialized()) {
			activity.cordovaWebviewInit(cordovaView);
		}

		MainJsPlugin jsPlugin = new MainJsPlugin();
		jsPlugin.setContext(activity);

		MainWebViewPlugin webviewPlugin = new MainWebViewPlugin();
		webviewPlugin.setContext(activity);

		MXPApplication.getNativePluginHandler(activity).addJsPlugin(jsPlugin);
		MXPApplication.getNativePluginHandler(activity).addWebviewPlugin(webviewPlugin);

		// === Initialize everything ===
		WebView[] newWebViews = new WebView[] { (MXPWebView) cordovaView.getView() };
		WebViewClient[] newWebViewClients = new WebViewClient[] { new MultiWebviewClient((MXPSystemWebViewEngine) cordovaView.getEngine()) };
		WebChromeClient[] newWebViewChromeClients = new WebChromeClient[] { new MXPWebChromeClient((MXPSystemWebViewEngine) cordovaView.getEngine()) };

		newWebViews[0].setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		newWebViews[0].setId(newViewId());
		newWebViews[0].setWebViewClient(newWebViewClients[0]);
		newWebViews[0].setWebChromeClient(newWebViewChromeClients[0]);

		MXPApplication.getNativePluginHandler(activity).onWebViewCreate(activity, newWebViews, newWebViewClients, newWebViewChromeClients);
		MultiWebviewItem newWebviewItem = new MultiWebviewItem(config, (MXPWebView) newWebViews[0]);
		// The callback is stored on the item so that MultiWebviewClient.onReceivedError can report
		// a load failure to it later.
		newWebviewItem.setCallback(callback);

		// The new item is registered before the fallback lookup, which is keyed by the new view;
		// the result is used without a null check.
		MMultiWebviewManager.getInstance().addWebview(newWebviewItem); // add
		MultiWebviewItem fallbackItem = MMultiWebviewManager.getInstance().findFallbackWebview((MXPWebView)newWebViews[0]); // fallback
		// The snapshot must be taken before the new view is added below, or it would hold
		// the new view and not the old screen.
		fallbackItem.setBackground(WebviewTransitions.captureRootLayout(activity)); 

		String url = MxpBaseProperties.changePagePath(config.getUrl());
		((MultiWebviewClient)newWebViewClients[0]).enableEvents(true);
		Map<String,String> overriddenHeaders = HttpUtil.parseHeaderValue(logTag, config.getReqHeaderValues());
		if(overriddenHeaders != null && overriddenHeaders.size() > 0) {
			newWebViews[0].loadUrl(url, overriddenHeaders);
		} else {
			newWebViews[0].loadUrl(url);
		}
		// Puts the snapshot of the old screen behind the layout; a null snapshot leaves the
		// existing background in place.
		setRootBackground(fallbackItem.getBackground()); 
		// Index 0 makes the new view the first child, which is what isTopmost checks for.
		activity.getRootLayout().addView(newWebViews[0], 0);

		// animation & transparent
		Animation animation = WebviewTransitions.createAnimation(activity, config.getTransitionDirection(), config.getTransitionDuration(), false);

		MMultiWebviewControler eventListener = new MMultiWebviewControler(activity);
		eventListener.setAnimationType(MMultiWebviewControler.AnimationType.createWebview);
		// The listener gets whatever activity.getAppView() returns at this point, not
		// newWebViews[0].
		eventListener.setWebView(activity.getAppView());

		// A null animation means there is no transition to run, so the controller finishes the
		// creation at once.
		if (animation == null) {
			eventListener.handleCreateWebview();
		} else {
			animation.setAnimationListener(eventListener);
			newWebViews[0].startAnimation(animation);
		}
	}

	/**
	 * open web page.
	 * @param webviewConfig
	 * @param callback
	 */
	private void reopenWebview(final MultiWebviewConfig webviewConfig, CallbackContext callback) {

		// open only calls this after containsWebview succeeded, so the item is dereferenced here
		// without a check.
		MultiWebviewItem item = MMultiWebviewManager.getInstance().findWebview(webviewConfig.getUniqueId());
		item.setCallback(callback); 

		MXPWebView newWebView = item.getWebView(); 
		// Attaches the debug touch listener only when the engine status is debuggable and a client
		// manager exists.
		if (R2DeviceEngineStatus.isDebuggable && R2DeviceEngineStatus.getR2ClientManager() != null) { 
			R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(newWebView);
		}
		MultiWebviewItem fallbackItem = MMultiWebviewManager.getInstance().findFallbackWebview(newWebView); // fallback
		// The snapshot is taken while the view is still in its old place, so it shows the screen
		// that the reopened view will cover.
		fallbackItem.setBackground(WebviewTransitions.captureRootLayout(activity)); 

		newWebView.setVisibility(View.VISIBLE);

		// animation & transparent
		Animation animation = WebviewTransitions.createAnimation(activity, webviewConfig.getTransitionDirection(), webviewConfig.getTransitionDuration(), false);
		// A child view can only have one parent, so the view is detached before it is added again
		// at index 0 to become topmost.
		ViewGroup container = (ViewGroup) newWebView.getParent();
		container.removeView(newWebView);

		newWebView.requestFocusFromTouch();
        
		// After this line isTopmost is true for the reopened view.
		activity.getRootLayout().addView(newWebView, 0);
		

		MMultiWebviewControler eventListener = new MMultiWebviewControler(activity);
		eventListener.setWebView(newWebView);
		eventListener.setAnimationType(MMultiWebviewControler.AnimationType.openWebview);
		eventListener.setWebviewId(webviewConfig.getUniqueId());

		if(webviewConfig != null) {
			//clear cache
			if(webviewConfig.isClearCache()) {
				// clearCache(false) clears only the memory cache, while clearCache(true) below
				// also removes the files on disk.
				newWebView.clearCache(false);
			}
			//clear session cache
			if(webviewConfig.isClearSessionCache()) {
				newWebView.clearCache(true);
			}
			// The page is reloaded only when refresh is requested and the URL is non-empty; events
			// are enabled again because the client turns them off after each finished load.
			if(webviewConfig.isRefresh() && !"".equals(webviewConfig.getUrl())) {
				String url = MxpBaseProperties.changePagePath(webviewConfig.getUrl());

				Map<String,String> headers = HttpUtil.parseHeaderValue(logTag, webviewConfig.getReqHeaderValues());
				if(headers != null && headers.size() > 0) {
					newWebView.loadUrl(url, headers);
				} else {
					newWebView.loadUrl(url);
				}
				if (newWebView.getMultiWebViewClient() != null) {
					newWebView.getMultiWebViewClient().enableEvents(true);
				}
			}
			// The new custom data is copied onto the config stored in the manager, because
			// webviewConfig is the caller's config object and not the stored one.
			if(webviewConfig.getCustomData().length() > 0 && newWebView != null) {
				MultiWebviewItem webviewItem = MMultiWebviewManager.getInstance().findWebviewByView(newWebView);
				if(webviewItem != null && webviewItem.getConfig() != null) { 
					webviewItem.getConfig().setCustomData(webviewConfig.getCustomData());
				}
			}
		}//end if of Config not null

		// The snapshot goes behind the view only when there is an animation; without one, the
		// controller finishes the open at once and the root background is left as it was.
		if (animation == null) {
			eventListener.handleOpen();
		} else {
			setRootBackground(fallbackItem.getBackground());
			animation.setAnimationListener(eventListener);
			newWebView.startAnimation(animation);
		}
	}

	/**
	 * show web view.
	 * @param webviewId
	 * @param transDir
	 * @param transTime
	 */
	public final void show(String webviewId, String transDir, int transTime) {

		// An unknown id is ignored.
		if (MMultiWebviewManager.getInstance().containsWebview(webviewId)) {
			MultiWebviewItem item = MMultiWebviewManager.getInstance().findWebview(webviewId);
			// The fallback is the item of the current app view; its snapshot is kept and may
			// become the root background.
			MultiWebviewItem fallbackItem = MMultiWebviewManager.getInstance().findWebviewByView(activity.getAppView()); 

			fallbackItem.setBackground(WebviewTransitions.captureRootLayout(activity)); 

			MXPWebView nwebView = item.getWebView(); 
			Animation animation = WebviewTransitions.createAnimation(activity, transDir, transTime, false);

			MMultiWebviewControler eventListener = new MMultiWebviewControler(activity);
			eventListener.setAnimationType(MMultiWebviewControler.AnimationType.show);
			eventListener.setWebView(nwebView);

			eventListener.setWebviewId(webviewId);

			nwebView.setVisibility(View.VISIBLE);

			if (animation == null) {
				// Only the topmost view gets the snapshot background and the transition; a view
				// lying below another one is made visible with a null webview on the listener and
				// no animation.
				if (isTopmost(nwebView)) {
					setRootBackground(fallbackItem.getBackground());
				} else {
					eventListener.setWebView(null);
				}
				eventListener.handleShow();
			} else {
				if (isTopmost(nwebView)) {
					setRootBackground(fallbackItem.getBackground());
					if (nwebView != null) {
						animation.setAnimationListener(eventListener);
						nwebView.startAnimation(animation);
					}
				} else {
					eventListener.setWebView(null);
					eventListener.handleShow();
				}
			}
		}
	}

	/**
	 * Whether the given view is the first child of the root layout.
	 * @param webView
	 * @return
	 */
	private boolean isTopmost(MXPWebView webView) {
		// Compares ids with the root layout's first child, which is the view drawn on top here.
		// Example: children with ids 602 and 601 make 602 topmost. A root layout with no children
		// has no child 0 to read.
		return activity.getRootLayout().getChildAt(0).getId() == webView.getId();
	}

	/**
	 * hide web page.
	 * @param webviewId
	 * @param transDir
	 * @param transTime
	 */
	public final void hide(String webviewId, String transDir, int transTime) {

		if (MMultiWebviewManager.getInstance().containsWebview(webviewId)) {
			MultiWebviewItem item = MMultiWebviewManager.getInstance().findWebview(webviewId);
			MXPWebView webView = item.getWebView(); 
			// The final true asks createAnimation for the hiding variant.
			Animation animation = WebviewTransitions.createAnimation(activity, transDir, transTime, true);

			// The fallback view is the one that shows once this view is hidden; it becomes the
			// listener's webview on the paths where the hidden view was active.
			MultiWebviewItem fallbackItem = MMultiWebviewManager.getInstance().findFallbackWebview(webView);
			MXPWebView fallbackWebview = fallbackItem.getWebView();

			MMultiWebviewControler eventListener = new MMultiWebviewControler(activity);
			eventListener.setAnimationType(MMultiWebviewControler.AnimationType.hide);
			// The hidden webview itself is the container by default; the animated path below
			// swaps in an overlay instead.
			eventListener.setContainer(webView); 

			eventListener.setWebviewId(webviewId);

			if (animation == null) {
				// Only the active view leaves a snapshot and changes the background; hiding an
				// inactive view goes straight to handleHide.
				if (WebviewTransitions.isActiveView(activity, webView)) {
					MultiWebviewItem preItem = MMultiWebviewManager.getInstance().findWebviewByView(webView);
					if (preItem != null) {
						Drawable drawableView = WebviewTransitions.captureRootLayout(activity);
						preItem.setBackground(drawableView);
	
						eventListener.setWebView(fallbackWebview); 
						setRootBackground(fallbackItem.getBackground());
					}
				}
				eventListener.handleHide();
			} else {
				if (WebviewTransitions.isActiveView(activity, webView)) {
					MultiWebviewItem preItem = MMultiWebviewManager.getInstance().findWebviewByView(webView);
					Drawable drawableView = WebviewTransitions.captureRootLayout(activity);
					preItem.setBackground(drawableView);

					// Animated hide: the hidden view is set to GONE right away, and an overlay
					// holding its snapshot is added inside the fallback webview and animated out
					// in its place.
					FrameLayout cont = new FrameLayout(activity);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					// align the overlay with the current scroll position of the WebView
					cont.setTranslationY(fallbackWebview.getScrollY());
					cont.setLayoutParams(layoutParams);
					cont.setBackground(drawableView); 

					webView.setVisibility(View.GONE);
					fallbackWebview.addView(cont, 0);
					// Returning true consumes move events, so the fallback webview does not scroll
					// away from the overlay; other touch actions still reach it.
					fallbackWebview.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return event.getAction() == MotionEvent.ACTION_MOVE; // true => swallow move events
						}
					});
					// The listener now gets the overlay as its container instead of the hidden
					// webview.
					eventListener.setContainer(cont);
					eventListener.setWebView(fallbackWebview);
					animation.setAnimationListener(eventListener);
					cont.startAnimation(animation); 
				} else {
					// An inactive view is hidden with no animation.
					eventListener.handleHide();
				}
			}
		}
	}

	/**
	 * send data to all multiwebviews.
	 * @param txid sender id
	 * @param data
	 */
	public final void broadcastData(final String  txid, final JSONObject data) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					// A single event object carries type recvData, the sender id and the data, and
					// it goes to every view that getWebviews returns, including the sender's own
					// view.
					JSONObject event = new JSONObject();
					event.put(MMultiWebviewManager.EventKey.type.name(), MMultiWebviewManager.EventType.recvData.name());
					event.put(MMultiWebviewManager.EventKey.from.name(), txid);
					event.put(MMultiWebviewManager.EventKey.data.name(), data);

					for (MXPWebView view : MMultiWebviewManager.getInstance().getWebviews()) {
						MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.recvData, view, event);
					}

				} catch (JSONException e) {
					// A JSONException stops the dispatch; it is reported and logged, and no view
					// receives anything.
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(logTag, e);
				} 
			} 
		});
	}

	/**
	 * send data to one multiwebview.
	 * @param txId sender id
	 * @param rxId receiver id
	 * @param data
	 */
	public final void sendDataTo(final String  txId, final String rxId, final JSONObject data) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					 
					// Unlike broadcastData, the event also carries the receiver id under the to
					// key.
					JSONObject event = new JSONObject();
					event.put(MMultiWebviewManager.EventKey.type.name(), MMultiWebviewManager.EventType.recvData.name());
					event.put(MMultiWebviewManager.EventKey.from.name(), txId);
					event.put(MMultiWebviewManager.EventKey.to.name(), rxId);
					event.put(MMultiWebviewManager.EventKey.data.name(), data);
					
					// rxId can be closed after sendData checked it; with no webview the event goes
					// nowhere, since dispatchEvent skips a null view.
					MultiWebviewItem rxItem = MMultiWebviewManager.getInstance().findWebview(rxId);
					MXPWebView rxWeb = rxItem == null ? null : rxItem.getWebView();
					MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.recvData, rxWeb, event);
					 
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(logTag, e);
				}
			} 
		});
	}

	/**
	 * Returns the first view id above 600 that is not used in the activity.
	 * @return
	 */
	public final int newViewId() {
		// Probing starts at 601, and the first id that findViewById cannot find in the activity is
		// returned. Example: if 601 and 602 are in use, the result is 603.
		int id = 600;
		do {
			id+=1;
		} while (activity.findViewById(id) != null);
		return id;
	}

	/**
	 * set background drawable of the root layout, null is ignored.
	 * @param drawable
	 */
	private void setRootBackground(Drawable drawable) {
		// A missing snapshot leaves the current root background in place, so no transition can
		// blank it.
		if(drawable == null) {
			return;
		}

		activity.getRootLayout().setBackground(drawable);
	}

}
