package com.solvador.plugins.capture;

import android.util.SparseArray;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The capture calls waiting for the capture app, by the request code each was started with.
 */
public class CaptureCallbacks {

	/**
	 * One capture call: its action and options and the media files gathered so far.
	 */
	public static class Callback {
		final int requestCode;
		final String action;
		final long limit;
		final int duration;
		final int quality;
		final JSONArray results = new JSONArray();
		private final CallbackContext callbackContext;

		private Callback(int requestCode, String action, JSONObject options, CallbackContext callbackContext) {
			this.requestCode = requestCode;
			this.action = action;
			// optLong and optInt also give the default when the key is missing or its value is not
			// a number.
			this.limit = options == null ? 1 : options.optLong("limit", 1);
			this.duration = options == null ? 0 : options.optInt("duration", 0);
			this.quality = options == null ? 1 : options.optInt("quality", 1);
			this.callbackContext = callbackContext;
		}
	}

	/**
	 * An entry is removed when its call is answered, so a late result with that code finds
	 * nothing.
	 */
	private final SparseArray<Callback> callbacks = new SparseArray<Callback>();
	private int lastRequestCode = 0;

	/** Keeps a new call under a request code of its own. */
	public Callback create(String action, JSONObject options, CallbackContext callbackContext) {
		// Codes start at 1 and grow by one per call, so two calls waiting at once never share a
		// code.
		Callback callback = new Callback(++lastRequestCode, action, options, callbackContext);
		callbacks.put(callback.requestCode, callback);
		return callback;
	}

	/** The call started with this request code, or null. */
	public Callback get(int requestCode) {
		return callbacks.get(requestCode);
	}

	/**
	 * Answers the call and forgets it: with the error when one is given, else with the media files
	 * gathered.
	 */
	public void sendResult(Callback callback, JSONObject error) {
		// Removed before answering, so the call cannot be answered twice.
		callbacks.remove(callback.requestCode);
		if (error != null) {
			callback.callbackContext.error(error);
		} else {
			callback.callbackContext.success(callback.results);
		}
	}
}
