package com.solvador.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvador.MXPApplication;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.UpdateUtil;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;

/**
 * Activity of the engine: lays out the optional header, the web view and the optional footer,
 * and hands its lifecycle to the native plugin handler, whose plugins start the page.
 */
public class MXPBaseActivity extends MxpActivity {

	private final MxpBaseDelegator delegator = new MXPViewDelegator(this);
	private RelativeLayout headerLayout;
	private RelativeLayout footerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made after super.onCreate and before the plugins' onAppCreate, so plugins already find a
		// root layout.
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		MXPApplication.getNativePluginHandler(this).onAppCreate(this, savedInstanceState);
		// The page does not exist yet, and Cordova empties its queue when the page starts: the
		// notification that started the activity is handed on once the page has loaded.
		final Intent start = getIntent();
		delegator.addDynamicJavaScript(d -> notifyLocalNotification(start));
	}

	/**
	 * An intent from an opened local notification is handed to the notification plugins, once.
	 */
	private void notifyLocalNotification(Intent intent) {
		if (intent != null && intent.hasExtra("isLocalNotification")) {
			// Removing the flag makes any later call with the same intent do nothing, however
			// often the page scripts run.
			intent.removeExtra("isLocalNotification");
			MXPApplication.getNativePluginHandler(this).onLocalNotificationNotify(this, intent);
		}
	}

	/**
	 * Makes the web view, lays it out, and gives it the engine's clients.
	 */
	@Override
	public void init() {
		super.init();
		MXPSystemWebViewEngine engine = (MXPSystemWebViewEngine) appView.getEngine();
		// The handler gets the views and their clients as parallel arrays; index 0 is this
		// activity's web view.
		WebView[] views = new WebView[] { (MXPWebView) appView.getView() };
		WebViewClient[] clients = new WebViewClient[] { new MXPWebViewClient(engine) };
		WebChromeClient[] chromeClients = new WebChromeClient[] { new MXPWebChromeClient(engine) };
		// Set after super.init, so these clients replace the ones Cordova's engine installed.
		views[0].setWebViewClient(clients[0]);
		views[0].setWebChromeClient(chromeClients[0]);
		MXPApplication.getNativePluginHandler(this).onWebViewCreate(this, views, clients, chromeClients);
	}

	@Override
	public CordovaWebView makeWebView() {
		return super.makeWebView();
	}

	@Override
	protected CordovaWebViewEngine makeWebViewEngine() {
		return new MXPSystemWebViewEngine(this, preferences);
	}

	/**
	 * The root layout holds the header, the web view and the footer, top to bottom.
	 */
	@Override
	protected void createViews() {
		// The header and footer must be set before this runs, or they are not shown.
		createViews(appView);
		appView.getView().setId(100);
		if (headerLayout != null) {
			rootLayout.addView(headerLayout);
		}
		rootLayout.addView(appView.getView());
		if (footerLayout != null) {
			rootLayout.addView(footerLayout);
		}
		setContentView(rootLayout);
		appView.getView().requestFocusFromTouch();
	}

	/**
	 * The given web view becomes the activity's and fills the room left in the root layout.
	 */
	public void createViews(CordovaWebView webView) {
		appView = webView;
		// Height 0 with weight 1: the web view takes whatever height the header and footer leave.
		webView.getView().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void cordovaWebviewInit(CordovaWebView webView) {
		webView.init(cordovaInterface, pluginEntries, preferences);
	}

	public MXPWebView getAppView() {
		return appView == null ? null : (MXPWebView) appView.getView();
	}

	public void setCurrentAppView(MXPWebView view) {
		// The delegator is always the MXPViewDelegator made above, so the cast holds.
		appView = view.getCordovaWebView();
		((MXPViewDelegator) delegator).setAppView(view);
	}

	public MxpBaseDelegator getMxpBaseDelegator() {
		return delegator;
	}

	public Context getContext() {
		return this;
	}

	public void setMainActivity(boolean flag) {
		delegator.setMainActivity(flag);
	}

	public void setHeaderLayout(RelativeLayout layout) {
		headerLayout = layout;
	}

	public void setFooterLayout(RelativeLayout layout) {
		footerLayout = layout;
	}

	/**
	 * Live reflect runs only in a debuggable app; its engine starts once the web view exists.
	 */
	public void prepareR2() {
		// Taken from the app's debuggable flag. changePagePath also reads it to pick the page
		// folder.
		R2DeviceEngineStatus.isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (R2DeviceEngineStatus.isDebuggable) {
			// Posted, so the live reflect engine starts after the current work on the main thread.
			// reRunR2Client does nothing while there is no web view.
			new Handler(Looper.getMainLooper()).post(delegator::reRunR2Client);
		}
	}

	public void loadSplashImage() {
		delegator.showSplashImage();
	}

	/**
	 * With resource patches on, the main activity asks the patch server first; its answer loads the page.
	 */
	public void initUpdatePatch() {
		// With patches on, the main activity loads its page here, after the patch check.
		// loadMXPPage covers every other case, so exactly one of the two loads it.
		if (MxpBaseProperties.useResourcePatch && delegator.isMainActivty()) {
			try {
				new UpdateUtil(delegator, "file").requestPatchInfo(MxpBaseProperties.patchServerUrl, null);
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("MXPBaseActivity", e);
				// A failed patch request still loads the page from what is installed.
				delegator.loadPage(false, false);
			}
		}
	}

	public void loadMXPPage() {
		if (!MxpBaseProperties.useResourcePatch || !delegator.isMainActivty()) {
			delegator.loadPage(false, false);
		}
	}

	/**
	 * Registers a plugin class on the web view under a service name, so the page can call it.
	 */
	public void addService(String service, String className, CordovaWebView webView) {
		webView.getPluginManager().addService(service, className);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MXPApplication.getNativePluginHandler(this).onAppForeground(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MXPApplication.getNativePluginHandler(this).onAppBackground(this);
	}

	@Override
	public void onDestroy() {
		// Plugins are told before Cordova tears down the web view in super.onDestroy.
		MXPApplication.getNativePluginHandler(this).onAppDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MXPApplication.getNativePluginHandler(this).onAppIntent(this, intent);
		// Handed to the notification plugins after the other plugins have seen the new intent.
		notifyLocalNotification(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		MXPApplication.getNativePluginHandler(this).onActivityResult(this, requestCode, resultCode, intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MXPApplication.getNativePluginHandler(this).onAppOrientationChange(this, newConfig);
	}
}
