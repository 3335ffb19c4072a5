/*
 * Loads the native plugin classes that the configuration lists for five event names, instantiates
 * each one by reflection and gives it the application as its context where it has a public
 * setContext(Context). It keeps all of them in one list, then adds the loading overlay. Each
 * public event method hands its arguments to every listed object of one plugin interface through
 * each(), in list order, and stops at the first false. The push methods never go through the list;
 * they call the single push plugin picked at construction and do nothing when there is none.
 * Plugins added later join the end of the same list.
 */
package com.solvador.nativeapi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.loading.MXPLoadingPlugins;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.app.MXPAppContextPluginIF;
import com.solvador.nativeapi.localnotification.MXPLocalNotificationPlugin;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.nativeapi.webview.MXPHybridEnginePlugin;
import com.solvador.nativeapi.webview.MXPWebViewPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Creates the native event plugins that hybridapp.xml lists under the event names below, in the
 * order of these events and then of priority, and passes them the engine's events. A plugin gets
 * the events of every plugin kind it is an instance of, whatever event it is listed under. The
 * answers mean "let the default handling go on": a dispatch returns true unless a plugin answers
 * false, and the plugins after that one are not called. The push calls go to the first push plugin.
 */
public final class MXPNativePluginHandler {

	/** Lifecycle plugins (MXPAppContextPluginIF). */
	public static final String APP = "app";
	/** Web view plugins (MXPWebViewPlugin). */
	public static final String WEBVIEW = "webview";
	/** Dialog and bridge plugins (MXPHybridEnginePlugin). */
	public static final String HYBRID = "hybrid";
	/** Local-notification plugins (MXPLocalNotificationPlugin). */
	public static final String LOCAL_NOTIFICATION = "localnotification";
	/** Push provider (MXPPushPluginForBridgeIF); only the first one is used. */
	public static final String PUSH = "push";

	private final String TAG = "MXPNativePluginHandler";
	// The bridge thread dispatches while the UI thread may add plugins.
	private final List<Object> plugins = new CopyOnWriteArrayList<>();
	private final MXPLoadingPlugins loadingPlugins = new MXPLoadingPlugins();
	/**
	 * Set only in the constructor and never replaced, so it stays null when no plugin under PUSH
	 * implements the push interface.
	 */
	private MXPPushPluginForBridgeIF push;

	public MXPNativePluginHandler(MXPApplication app) {
		com.solvador.configuration.Configuration config = ConfigurationHolder.getInstance(app);
		// This array fixes the grouping in the list, so an app plugin listed in the config always
		// runs before a webview plugin, whatever their priorities.
		for (String event : new String[] { APP, WEBVIEW, HYBRID, LOCAL_NOTIFICATION, PUSH }) {
			ArrayList<String> names = config.getEventClasses(event);
			// An event with no configured classes is skipped rather than failing.
			if (names == null) continue;
			for (String name : names) {
				try {
					// A class name listed twice, or under two events, gives two separate
					// instances, and each of them receives the events. A class with no accessible
					// no-argument constructor throws here, and only that name is skipped.
					Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
					try {
						// getMethod sees public methods only, inherited ones included. If
						// setContext itself throws, the InvocationTargetException is caught below,
						// so that plugin is logged and not added.
						plugin.getClass().getMethod("setContext", Context.class).invoke(plugin, app);
					} catch (NoSuchMethodException e) {
						// a plugin without setContext, such as AppContextPlugin, keeps no context
					}
					plugins.add(plugin);
					// A push-capable plugin listed under another event still gets the other
					// dispatches but never becomes push. With two plugins under PUSH, the first
					// one read wins and the second only sits in the list.
					if (push == null && PUSH.equals(event) && plugin instanceof MXPPushPluginForBridgeIF) {
						push = (MXPPushPluginForBridgeIF) plugin;
					}
				} catch (ReflectiveOperationException e) {
					// Failures are logged per class, so one bad name does not stop the others from
					// loading.
					LogUtil.log(TAG, e);
				}
			}
		}
		// the loading overlay follows the page events after the listed plugins
		plugins.add(loadingPlugins);
	}

	/** Calls the plugins of the kind in order until one answers false. */
	private <T> boolean each(Class<T> kind, Predicate<T> call) {
		// CopyOnWriteArrayList iterates a snapshot, so a plugin added while a dispatch runs is
		// first called on the next dispatch.
		for (Object plugin : plugins) {
			// Example with list [A webview, B app, C webview] and onKeyDown: A answers true, B is
			// skipped as the wrong kind, C answers false, so the result is false. Had A answered
			// false, C would not have been called.
			if (kind.isInstance(plugin) && !call.test(kind.cast(plugin))) return false;
		}
		// With no plugin of the kind, the answer is true and default handling goes on.
		return true;
	}

	public MXPLoadingPlugins getLoadingPlugins() {
		return loadingPlugins;
	}

	/**
	 * The plugin lands after loadingPlugins and also gets every other kind of event it implements,
	 * not only the hybrid ones. Adding the same instance twice makes it run twice per event.
	 */
	public void addJsPlugin(MXPHybridEnginePlugin plugin) {
		plugins.add(plugin);
	}

	public void addWebviewPlugin(MXPWebViewPlugin plugin) {
		plugins.add(plugin);
	}

	/**
	 * The lifecycle methods from here down to onAppOrientationChange differ only in the callback
	 * they forward to the MXPAppContextPluginIF plugins.
	 */
	public boolean onApplicationCreate(Application application) {
		return each(MXPAppContextPluginIF.class, p -> p.onApplicationCreate(application));
	}

	public boolean onMemoryLow(Application application) {
		return each(MXPAppContextPluginIF.class, p -> p.onMemoryLow(application));
	}

	public boolean onConfigurationChange(Application application, Configuration config) {
		return each(MXPAppContextPluginIF.class, p -> p.onConfigurationChange(application, config));
	}

	public boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState) {
		return each(MXPAppContextPluginIF.class, p -> p.onAppCreate(activity, savedInstanceState));
	}

	public boolean onAppForeground(MXPBaseActivity activity) {
		return each(MXPAppContextPluginIF.class, p -> p.onAppForeground(activity));
	}

	public boolean onAppBackground(MXPBaseActivity activity) {
		return each(MXPAppContextPluginIF.class, p -> p.onAppBackground(activity));
	}

	public boolean onAppDestroy(MXPBaseActivity activity) {
		return each(MXPAppContextPluginIF.class, p -> p.onAppDestroy(activity));
	}

	public boolean onAppIntent(MXPBaseActivity activity, Intent intent) {
		return each(MXPAppContextPluginIF.class, p -> p.onAppIntent(activity, intent));
	}

	public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent intent) {
		return each(MXPAppContextPluginIF.class, p -> p.onActivityResult(activity, requestCode, resultCode, intent));
	}

	public boolean onAppOrientationChange(MXPBaseActivity activity, Configuration config) {
		return each(MXPAppContextPluginIF.class, p -> p.onAppOrientationChange(activity, config));
	}

	/** false: the bridge call is dropped. */
	public boolean onBridgeExecute(MXPBaseActivity activity, MXPWebView view, String service, String action, String callbackId, String rawArgs) {
		return each(MXPHybridEnginePlugin.class, p -> p.onBridgeExecute(activity, view, service, action, callbackId, rawArgs));
	}

	public boolean onAlertExecute(MXPBaseActivity activity, WebView view, String url, String message, JsResult result) {
		return each(MXPHybridEnginePlugin.class, p -> p.onAlertExecute(activity, view, url, message, result));
	}

	public boolean onConfirmExecute(MXPBaseActivity activity, WebView view, String url, String message, JsResult result) {
		return each(MXPHybridEnginePlugin.class, p -> p.onConfirmExecute(activity, view, url, message, result));
	}

	/** false: a plugin has answered the prompt. */
	public boolean onPromptExecute(MXPBaseActivity activity, WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return each(MXPHybridEnginePlugin.class, p -> p.onPromptExecute(activity, view, url, message, defaultValue, result));
	}

	public boolean onKeyDown(MXPBaseActivity activity, int keyCode, KeyEvent event) {
		return each(MXPWebViewPlugin.class, p -> p.onKeyDown(activity, keyCode, event));
	}

	public boolean dispatchKeyEvent(MXPBaseActivity activity, KeyEvent event) {
		return each(MXPWebViewPlugin.class, p -> p.dispatchKeyEvent(activity, event));
	}

	/**
	 * Every plugin gets the same three arrays, so a later plugin sees whatever an earlier one
	 * stored in them.
	 */
	public boolean onWebViewCreate(MXPBaseActivity activity, WebView[] view, WebViewClient[] client, WebChromeClient[] chrome) {
		return each(MXPWebViewPlugin.class, p -> p.onWebViewCreate(activity, view, client, chrome));
	}

	public boolean onWebViewClose(MXPBaseActivity activity, WebView view, String url) {
		return each(MXPWebViewPlugin.class, p -> p.onWebViewClose(activity, view, url));
	}

	public boolean onPageLoadingStart(MXPBaseActivity activity, WebView view, String url, Bitmap favicon) {
		return each(MXPWebViewPlugin.class, p -> p.onPageLoadingStart(activity, view, url, favicon));
	}

	public boolean onPageLoadingFinish(MXPBaseActivity activity, WebView view, String url) {
		return each(MXPWebViewPlugin.class, p -> p.onPageLoadingFinish(activity, view, url));
	}

	public boolean onPageLoadingError(MXPBaseActivity activity, WebView view, int errorCode, String description, String failingUrl) {
		return each(MXPWebViewPlugin.class, p -> p.onPageLoadingError(activity, view, errorCode, description, failingUrl));
	}

	/** false: a plugin has handled the link and the web view does not load it. */
	public boolean onPageLink(MXPBaseActivity activity, WebView view, String url) {
		return each(MXPWebViewPlugin.class, p -> p.onPageLink(activity, view, url));
	}

	/**
	 * This takes a plain Context instead of an activity, so it can run when no activity is passed.
	 */
	public boolean onLocalNotificationReceive(Context context, Intent intent) {
		return each(MXPLocalNotificationPlugin.class, p -> p.onLocalNotificationReceive(context, intent));
	}

	public boolean onLocalNotificationNotify(MXPBaseActivity activity, Intent intent) {
		return each(MXPLocalNotificationPlugin.class, p -> p.onLocalNotificationNotify(activity, intent));
	}

	public void onUpdateRegistration(String serverUrl, String deviceToken, String did, String appId, JSONObject customData, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		// The void push calls are dropped without notice when there is no push plugin, so the
		// callback is never invoked.
		if (push != null) push.onUpdateRegistration(serverUrl, deviceToken, did, appId, customData, callback, callbackId);
	}

	public boolean deletePushNotificationData(int notificationId) {
		// False is returned both when there is no push plugin and when the plugin answers false.
		// Callers cannot tell these apart.
		return push != null && push.deletePushNotificationData(notificationId);
	}

	public boolean setPushBadgeNumber(int number) {
		return push != null && push.setPushBadgeNumber(number);
	}

	public boolean deleteAllPushNotificationData() {
		return push != null && push.deleteAllPushNotificationData();
	}

	public boolean setPushMultiNotification(boolean multi) {
		return push != null && push.setPushMultiNotification(multi);
	}

	public boolean getPushNoticationNumber() {
		return push != null && push.getPushNoticationNumber();
	}

	public boolean getFCMToken() {
		return push != null && push.getFCMToken();
	}

	public boolean getAPNSToken() {
		return push != null && push.getAPNSToken();
	}

	public JSONObject getResultData() {
		// Null when there is no push plugin, otherwise whatever the plugin returns.
		return push == null ? null : push.getResultData();
	}

	public void getCustomServerData(MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		if (push != null) push.getCustomServerData(callback, callbackId);
	}

	public void sendFeedbackData(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		if (push != null) push.sendFeedbackData(data, callback, callbackId);
	}

	public void updatePushAgree(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		if (push != null) push.updatePushAgree(data, callback, callbackId);
	}

	public void getTopicList(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		if (push != null) push.getTopicList(data, callback, callbackId);
	}

	public void subscribeTopic(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		if (push != null) push.subscribeTopic(data, callback, callbackId);
	}

	public void unsubscribeTopic(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		if (push != null) push.unsubscribeTopic(data, callback, callbackId);
	}
}
