package com.solvador.nativeapi.push;

import org.json.JSONObject;

/**
 * Push provider behind the Push bridge. The boolean calls answer at once and leave their details
 * in getResultData; the calls taking a callback answer later through it.
 */
public interface MXPPushPluginForBridgeIF {

	/** Errors of a push registration, sent to the page as {code, message}. */
	enum PushRegErr {
		/**
		 * These codes reach the page. Keep existing ones unchanged when adding errors.
		 */
		INVALID_CUSTOM_DATA_ERROR(1, "Invalid custom data");

		private final int code;
		private final String message;

		PushRegErr(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Only the handler's first "push" plugin receives these calls. If there is none, the callback
	 * is never called.
	 */
	void onUpdateRegistration(String serverUrl, String deviceToken, String did, String appId, JSONObject customData, MXPPushPluginForBridgeCallbackIF callback, String callbackId);

	boolean deletePushNotificationData(int notificationId);

	boolean setPushBadgeNumber(int number);

	boolean deleteAllPushNotificationData();

	boolean setPushMultiNotification(boolean multi);

	/** The count goes to getResultData under "pushNotificationNumber". */
	boolean getPushNoticationNumber();

	/**
	 * The boolean tells only whether the call succeeded; the token is left in getResultData.
	 */
	boolean getFCMToken();

	boolean getAPNSToken();

	/** Details of the last call. */
	JSONObject getResultData();

	void getCustomServerData(MXPPushPluginForBridgeCallbackIF callback, String callbackId);

	void sendFeedbackData(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId);

	void updatePushAgree(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId);

	void getTopicList(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId);

	void subscribeTopic(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId);

	void unsubscribeTopic(JSONObject data, MXPPushPluginForBridgeCallbackIF callback, String callbackId);
}
