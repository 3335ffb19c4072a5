/*
 * Connects the push provider and the page's push calls. setContext must run first, because it
 * stores the context every other method needs, records the device token and registers the receiver
 * that sends each incoming message to onMessageReceived. Incoming messages and the page's delete
 * calls share the MxpPush preferences, and these methods are synchronized on the instance. Each
 * bridge call leaves its outcome in resultData for getResultData to return. The server calls go
 * through post, which sets resultData when the reply arrives and then answers the callback.
 */
package com.solvador.command.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.solvador.command.MXPNotificationChannel;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.report.MXPReportHandler;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.wellevel.mxp.module.comm.listener.Listeners;
import com.solvador.util.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.ac.zenbebex.kulhouse.stubs.FcmStandIn;

/**
 * The push event plugin (hybridapp.xml listener, event "push"). It takes the device token from the
 * push provider, keeps the push notifications received (shown in the status bar, one at a time
 * unless multi-notification is on) with their count and the badge number in the preferences
 * MxpPush, and posts the registration, custom data, feedback, agreement and topic requests as JSON
 * to pushServerURL + "/registration", "/customData", "/feedback", "/agree", "/topics",
 * "/subscribe" and "/unsubscribe". The server's reply object is the result data; an error is
 * {error:{code, message}}, its code the HTTP status (or MHttpManager's failure code).
 */
public class MPushNotification implements MXPPushPluginForBridgeIF {

	/**
	 * Used as the log tag for the failures this instance logs.
	 */
	private final String TAG = "MPushNotification";
	/** The notification id is not one of those received. */
	public static final int NOT_FOUND_ERROR = 2;
	/** An APNS token exists on iOS only. */
	public static final int NOT_SUPPORTED_ERROR = 3;

	/**
	 * Stays null until setContext runs; every method that reaches the preferences, notifications
	 * or device id needs it.
	 */
	private Context context;
	/**
	 * Holds the outcome of the last call and is replaced by each one. An empty object means
	 * success with nothing to report.
	 */
	private JSONObject resultData = new JSONObject();

	/**
	 * Its onReceive runs on the main thread by default, and it only forwards the intent to
	 * onMessageReceived.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			onMessageReceived(intent);
		}
	};

	public void setContext(Context context) {
		this.context = context;
		// The token is copied into the shared properties so other code can read it without asking
		// the provider again.
		MxpBaseProperties.deviceToken = FcmStandIn.getToken(context);
		IntentFilter filter = new IntentFilter(FcmStandIn.RECEIVE);
		// From API 33 a receiver registered at runtime for broadcasts that are not system
		// broadcasts must state whether it is exported. Without this flag the registration throws
		// on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	private SharedPreferences prefs() {
		// Stores the keys notifications (a JSON array as text), nextId, badge and multi.
		return context.getSharedPreferences("MxpPush", Context.MODE_PRIVATE);
	}

	private JSONArray received() {
		try {
			// Stored text that cannot be parsed gives an empty list, so the next write drops the
			// unreadable data instead of failing.
			return new JSONArray(prefs().getString("notifications", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/** A message from the push provider: kept and shown. */
	synchronized void onMessageReceived(Intent intent) {
		try {
			SharedPreferences prefs = prefs();
			JSONArray received = received();
			// In single mode every message gets id 0, so notify replaces the one shown. In multi
			// mode ids come from nextId and start at 1.
			int id = 0;
			if (prefs.getBoolean("multi", false)) {
				id = prefs.getInt("nextId", 1);
			} else {
				// one notification at a time: the new one replaces the one shown
				received = new JSONArray();
			}
			// The badge count rises with every message in both modes: a stored 2 becomes 3 and is
			// shown through setNumber.
			int badge = prefs.getInt("badge", 0) + 1;
			JSONObject message = new JSONObject();
			// Every extra is stored in its string form, so numbers reach the page as strings.
			for (String key : intent.getExtras().keySet()) {
				message.put(key, String.valueOf(intent.getExtras().get(key)));
			}
			message.put("notificationId", id);
			received.put(message);
			// nextId is written as id + 1 in both modes, so single mode leaves it at 1. commit
			// writes synchronously, so the list is saved before the notification is built.
			prefs.edit().putString("notifications", received.toString()).putInt("nextId", id + 1).putInt("badge", badge).commit();

			// Without a "title" extra, the notification's title is the app's label.
			String title = message.optString("title", context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString());
			int icon = context.getResources().getIdentifier("material_push_icon", "drawable", context.getPackageName());
			// Below API 26 a notification has no channel. From API 26 on, it is built on the
			// channel that MXPNotificationChannel creates.
			Notification.Builder builder = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new Notification.Builder(context)
					: new Notification.Builder(context, new MXPNotificationChannel(context).createChannel().getId());
			builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon).setContentTitle(title)
					.setContentText(message.optString("body")).setNumber(badge).setShowWhen(true).setWhen(System.currentTimeMillis());
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
		} catch (Exception e) {
			// A failure after the commit leaves the message stored and counted even though no
			// notification is shown.
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
		}
	}

	private static JSONObject error(int code, String message) {
		JSONObject error = new JSONObject();
		try {
			error.put("error", new JSONObject().put("code", code).put("message", message));
		} catch (JSONException e) {
			LogUtil.log("MPushNotification", e);
		}
		return error;
	}

	@Override
	public synchronized boolean deletePushNotificationData(int notificationId) {
		JSONArray received = received();
		JSONArray kept = new JSONArray();
		for (int i = 0; i < received.length(); i++) {
			// With stored ids [1, 2, 3], deleting 2 keeps [1, 3].
			if (received.optJSONObject(i).optInt("notificationId") != notificationId) kept.put(received.opt(i));
		}
		// Equal lengths mean no id matched: the method records NOT_FOUND_ERROR and leaves the
		// preferences untouched.
		if (kept.length() == received.length()) {
			resultData = error(NOT_FOUND_ERROR, "No push notification " + notificationId);
			return false;
		}
		prefs().edit().putString("notifications", kept.toString()).commit();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
		resultData = new JSONObject();
		return true;
	}

	@Override
	public synchronized boolean deleteAllPushNotificationData() {
		JSONArray received = received();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < received.length(); i++) {
			// Each stored id is cancelled before the list is emptied. The badge count is not
			// changed.
			manager.cancel(received.optJSONObject(i).optInt("notificationId"));
		}
		prefs().edit().putString("notifications", "[]").commit();
		resultData = new JSONObject();
		return true;
	}

	@Override
	public boolean setPushBadgeNumber(int number) {
		// Only the stored count changes; the next message shows this number plus one.
		prefs().edit().putInt("badge", number).commit();
		resultData = result("badgeNumber", number);
		return true;
	}

	@Override
	public boolean setPushMultiNotification(boolean multi) {
		// The new mode applies only to messages received after this call.
		prefs().edit().putBoolean("multi", multi).commit();
		resultData = new JSONObject();
		return true;
	}

	@Override
	public boolean getPushNoticationNumber() {
		// The count is the stored list's length, which is at most 1 in single mode.
		resultData = result("pushNotificationNumber", received().length());
		return true;
	}

	@Override
	public boolean getFCMToken() {
		// The token is read from the provider again rather than taken from
		// MxpBaseProperties.deviceToken.
		resultData = result("fcmToken", FcmStandIn.getToken(context));
		return true;
	}

	@Override
	public boolean getAPNSToken() {
		// Always fails on this platform.
		resultData = error(NOT_SUPPORTED_ERROR, "No APNS token on Android");
		return false;
	}

	private static JSONObject result(String key, Object value) {
		JSONObject result = new JSONObject();
		try {
			result.put(key, value);
		} catch (JSONException e) {
			LogUtil.log("MPushNotification", e);
		}
		return result;
	}

	@Override
	public JSONObject getResultData() {
		// Callers read this after a bridge method returns, or once the callback for a server
		// request has been answered.
		return resultData;
	}

	@Override
	public void onUpdateRegistration(String serverUrl, String deviceToken, String did, String appId, JSONObject customData, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		JSONObject body = new JSONObject();
		try {
			body.put("deviceToken", deviceToken).put("did", did).put("appId", appId).put("platform", "android").put("customData", customData);
		} catch (JSONException e) {
			LogUtil.log(TAG, e);
		}
		// Registration goes to the server URL it is given; the other requests use pushServerURL.
		post(serverUrl + "/registration", body, callback);
	}

	@Override
	public void getCustomServerData(MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		// The body holds only the device's did and appId.
		post(MxpBaseProperties.pushServerURL + "/customData", device(new JSONObject()), callback);
	}

	@Override
	public void sendFeedbackData(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		post(MxpBaseProperties.pushServerURL + "/feedback", device(data), callback);
	}

	@Override
	public void updatePushAgree(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		post(MxpBaseProperties.pushServerURL + "/agree", device(data), callback);
	}

	@Override
	public void getTopicList(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		post(MxpBaseProperties.pushServerURL + "/topics", device(data), callback);
	}

	@Override
	public void subscribeTopic(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		post(MxpBaseProperties.pushServerURL + "/subscribe", device(data), callback);
	}

	@Override
	public void unsubscribeTopic(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
		post(MxpBaseProperties.pushServerURL + "/unsubscribe", device(data), callback);
	}

	/** A copy of the page's data naming this device as the registration does. */
	private JSONObject device(JSONObject data) {
		JSONObject body = new JSONObject();
		try {
			// The page's keys are copied first, so the did and appId put afterwards replace any
			// the page sent.
			for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
				String key = keys.next();
				body.put(key, data.get(key));
			}
			String did = DeviceUtil.getUniqueId(context);
			// Colons and hyphens are removed from the id, so "AB:CD-12" becomes "ABCD12". With
			// org.json, putting null removes the key, so a null id leaves no did in the body.
			body.put("did", did != null ? did.replaceAll(":", "").replaceAll("-", "") : did).put("appId", MxpBaseProperties.appId);
		} catch (JSONException e) {
			LogUtil.log(TAG, e);
		}
		return body;
	}

	/** Posts the JSON body; the reply becomes the result data, then the callback is answered. */
	private void post(String url, JSONObject body, final MXPPushPluginForBridgeCallbackIF callback) {
		// A new manager is built for each request, so requests share no HTTP state.
		MHttpManager httpManager = new MHttpManager();
		httpManager.setRequestMethod("POST");
		httpManager.setRequestURL(url);
		httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
		httpManager.setRequestHeader("Accept-Charset", "UTF-8");
		httpManager.setRequestHeader("Content-Type", "application/json");
		httpManager.setBodyData(body.toString());
		httpManager.requestAsynchronous(new Listeners.RequestCallback() {
			@Override
			public void requestSuccessed(HashMap<?, ?> context) {
				// A completed request reports its code under "status"; a failed one uses
				// "responseCode" instead.
				int status = Integer.parseInt(String.valueOf(context.get("status")));
				String response = String.valueOf(context.get("response"));
				// Replies come on the client's threads: the result data and its answer are one step.
				synchronized (MPushNotification.this) {
					if (HttpUtil.isSuccessHttpCode(status)) {
						try {
							// A reply that is not a JSON object is kept as {response: text}.
							resultData = new JSONObject(response);
						} catch (JSONException e) {
							resultData = result("response", response);
						}
						callback.sendResult(true, response);
					} else {
						// A completed request with a status outside the success range, for example
						// 404, gives {error:{code:404, message:reply}} and answers the callback
						// with false.
						resultData = error(status, response);
						callback.sendResult(false, response);
					}
				}
			}

			@Override
			public void requestFailed(HashMap<?, ?> context) {
				String response = String.valueOf(context.get("response"));
				synchronized (MPushNotification.this) {
					// The error code here is the failure code that the HTTP client reports, not a
					// server status.
					resultData = error(Integer.parseInt(String.valueOf(context.get("responseCode"))), response);
					callback.sendResult(false, response);
				}
			}

			// Progress reports are ignored because the page receives only the final result.
			@Override
			public void requestSendDataSize(HashMap<?, ?> context, int uniqueId, int completedLength, int totalLength) {
			}

			@Override
			public void requestReceiveDataSize(HashMap<?, ?> context, int uniqueId, int completedLength, int totalLength) {
			}
		});
	}
}
