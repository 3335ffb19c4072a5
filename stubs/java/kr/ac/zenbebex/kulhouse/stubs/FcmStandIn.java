// STAND-IN for an outside server or service the app cannot reach here (README, "Stand-in server").
package kr.ac.zenbebex.kulhouse.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the push provider (Firebase Cloud Messaging), which can't be had here. It hands the
 * app instance its registration token (made once at random and kept in the app's preferences, as
 * FCM keeps it until the app data is cleared) and delivers a message to the app as FCM does: the
 * broadcast com.google.android.c2dm.intent.RECEIVE with the message's fields as string extras.
 */
public final class FcmStandIn {

	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private FcmStandIn() {
	}

	/** The token of this app instance. */
	public static synchronized String getToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("FcmStandIn", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			byte[] bytes = new byte[105];
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}

	/** Delivers a message (its fields become string extras) to the app. */
	public static void send(Context context, JSONObject message) throws JSONException {
		Intent intent = new Intent(RECEIVE).setPackage(context.getPackageName());
		for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
			String key = keys.next();
			intent.putExtra(key, message.getString(key));
		}
		intent.putExtra("google.message_id", "0:" + System.currentTimeMillis());
		context.sendBroadcast(intent);
	}
}
