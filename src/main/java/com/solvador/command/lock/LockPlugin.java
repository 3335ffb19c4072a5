/*
 * Exposes the app lock to JavaScript as a Cordova plugin with five actions: getStatus,
 * showLockScreen, setPasscode, usePasscode and getOptions. State is kept in the default
 * SharedPreferences under mxp_lock_* keys and in the static LockState.lockShowing flag, which is
 * raised before the lock screen launches and cleared on its result. showLockScreen and setPasscode
 * start activities for result, and onActivityResult answers the callback saved by the most recent
 * execute call. Failures go back as JSON objects holding a LockErr code and message.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockPlugin extends CordovaPlugin {

	private final String logTag = "LockPlugin";
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Overwritten on every execute call, so a result that arrives after another action has run is
	 * reported to that later callback.
	 */
	private CallbackContext callback = null;

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		LogUtil.log(logTag, "execute call, action : " + action + ", data : "
				+ data.toString());

		callback = callbackContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(cordova
				.getActivity());

		try {
			if ("getStatus".equals(action)) {// getstatus
				// Reports lock mode as 1 or 0 rather than as a boolean.
				callbackContext
						.success(prefs.getBoolean("mxp_lock_mode", false) ? 1
								: 0);
				return true;
			} else if ("showLockScreen".equals(action)) {// show lockscreen

				// Refuses to open a second lock screen while one is already up, answering with
				// error 400.
				if (LockState.lockShowing) {
					JSONObject obj = new JSONObject();
					obj.put("code", LockErr.OTHER_LOCK_SCREEN.getCode());
					obj.put("message", LockErr.OTHER_LOCK_SCREEN.getMessage());
					callbackContext.error(obj);
					return true;
				}

				if (prefs.getBoolean("mxp_lock_mode", false)) {

					// Uses the class name stored by setPasscode and falls back to LockManager when
					// none was stored.
					String lockScreenClassName = prefs.getString(
							"mxp_lock_screen_class_name",
							"com.solvador.command.lock.LockManager");

					Intent intent = new Intent();
					intent.setClassName(cordova.getActivity(),
							lockScreenClassName);
					intent.putExtra("type", 0);
					// The flag is raised before launch and cleared in onActivityResult under
					// request code 909191.
					LockState.setLockShowing(true);

					cordova.startActivityForResult(this, intent, 909191);

					return true;
				} else {

					JSONObject obj = new JSONObject();
					obj.put("code", LockErr.LOCK_MODE_ERROR.getCode());
					obj.put("message", LockErr.LOCK_MODE_ERROR.getMessage());
					callbackContext.error(obj);
					return true;
				}

			} else if ("setPasscode".equals(action)) {// setPasscode

				if (LockState.lockShowing) {
					JSONObject obj = new JSONObject();
					obj.put("code", LockErr.OTHER_LOCK_SCREEN.getCode());
					obj.put("message", LockErr.OTHER_LOCK_SCREEN.getMessage());
					callbackContext.error(obj);
					return true;
				}

				// Missing keys keep the defaults below; for example {"retry": 3} stores type 0,
				// timeout 0, retry 3 and passcode length 4.
				JSONObject opt = data.getJSONObject(0);

				int passlockType = 0;
				int timeout = 0;
				int retry = 0;
				int passcodeLength = 4;
				String passcodeScreenClassName = "com.solvador.command.lock.PasscodeManager";
				String lockScreenClassName = "";

				if (opt.has(lockOption.type.name())) {
					passlockType = opt.getInt(lockOption.type.name());
				}
				if (opt.has(lockOption.timeout.name())) {
					timeout = opt.getInt(lockOption.timeout.name());
				}
				if (opt.has(lockOption.retry.name())) {
					retry = opt.getInt(lockOption.retry.name());
				}
				if (opt.has(lockOption.passcodeLength.name())) {
					passcodeLength = opt.getInt(lockOption.passcodeLength.name());
				}

				prefsEditor = prefs.edit();
				prefsEditor.putInt("mxp_lock_type", passlockType);
				prefsEditor.putInt("mxp_lock_timeout", timeout);
				prefsEditor.putInt("mxp_lock_retry", retry);
				prefsEditor.putInt("mxp_lock_passcode_length", passcodeLength);

				// commit writes synchronously and returns false on failure, which is answered as
				// error 200 without opening the passcode screen.
				if (prefsEditor.commit()) {

					// If the android entry is not an object, getJSONObject throws and the
					// JSONException handler answers with code 500, while the four options above
					// stay saved.
					if(opt != null && opt.has("android")) {
						// The passcode screen name is used only for this launch and is not stored;
						// only the lock screen name is persisted, for showLockScreen and
						// LockThread to read.
						passcodeScreenClassName = opt.getJSONObject(lockOption.android.name()).optString(lockOption.passcodescreen.name(), passcodeScreenClassName);
						lockScreenClassName = opt.getJSONObject(lockOption.android.name()).optString(lockOption.lockscreen.name(), "com.solvador.command.lock.LockManager");
						prefsEditor = prefs.edit();
						prefsEditor.putString("mxp_lock_screen_class_name", lockScreenClassName);
						if(!prefsEditor.commit()) {
							JSONObject obj = new JSONObject();
							obj.put("code", LockErr.SET_PASSCODE_OPTION_FAIL.getCode());
							obj.put("message", LockErr.SET_PASSCODE_OPTION_FAIL.getMessage());
							callbackContext.error(obj);
							return true;
						}
						
					}

					Intent intent = new Intent();
					intent.setClassName(cordova.getActivity(),
							passcodeScreenClassName);
					cordova.startActivityForResult(this, intent, 909192);
					return true;
				} else {

					JSONObject obj = new JSONObject();
					obj.put("code", LockErr.SET_PASSCODE_OPTION_FAIL.getCode());
					obj.put("message",
							LockErr.SET_PASSCODE_OPTION_FAIL.getMessage());
					callbackContext.error(obj);
					return true;
				}

			} else if ("usePasscode".equals(action)) {// usePasscode
				prefsEditor = prefs.edit();
				// Pending timers are cancelled whether the lock is being turned on or off, before
				// the new mode is applied.
				LockScreenHelper.getInstance((MxpActivity) cordova.getActivity()).cancelTimers();

				if (data.getBoolean(0)) {

					// Turning the lock on without a stored passcode forces the mode off and
					// answers with error 300.
					if ("".equals(prefs.getString("mxp_lock_passcode", ""))) {

						prefsEditor.putBoolean("mxp_lock_mode", false);
						prefsEditor.commit();

						JSONObject obj = new JSONObject();
						obj.put("code", LockErr.PASSCODE_NOT_INPUT.getCode());
						obj.put("message",
								LockErr.PASSCODE_NOT_INPUT.getMessage());
						callbackContext.error(obj);
						return true;
					}
					prefsEditor.putBoolean("mxp_lock_mode", true);
					LockScreenHelper.getInstance((MxpActivity) cordova.getActivity()).startTimer();

				} else {

					prefsEditor.putBoolean("mxp_lock_mode", false);
					// Turning the lock off also clears the showing flag so that later
					// showLockScreen or LockThread runs are not blocked.
					LockState.setLockShowing(false);
				}
				prefsEditor.commit();

				callbackContext.success();
				return true;

			} else if("getOptions".equals(action)) { // getOptions
				// Uses the same defaults as setPasscode, so unset options read back as type 0,
				// timeout 0, retry 0 and length 4.
				int passlockType = prefs.getInt("mxp_lock_type", 0);
				int timeout = prefs.getInt("mxp_lock_timeout", 0);
				int retry = prefs.getInt("mxp_lock_retry", 0);
				int passcodeLength = prefs.getInt("mxp_lock_passcode_length", 4);
				
				String resultStr = "{\"type\": " + passlockType + ", ";
				resultStr += "\"timeout\": " + timeout + ", ";
				resultStr += "\"retry\": " + retry + ", ";
				resultStr += "\"passcodeLength\": " + passcodeLength + " }";
				
				callbackContext.success(new JSONObject(resultStr));
				return true;
			}

		} catch (JSONException jx) {
			// Any JSON parse or key error in the actions above lands here and is answered with
			// code 500 and the exception's own message, not the enum's empty one.
			MXPReportHandler.getInstance().reportException(jx);
			LogUtil.log(logTag, jx);
			JSONObject obj;
			try {
				obj = new JSONObject();
				obj.put("code", LockErr.JSON_EXCEPTION.getCode());
				obj.put("message", jx.getMessage());
				callbackContext.error(obj);
				return true;
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(logTag, e);
			}
		}

		// Reached for unknown actions, or when building the error object above fails; the call is
		// then left to the base implementation.
		return super.execute(action, data, callbackContext);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 909191: // lockscreen
			LockState.setLockShowing(false);
			// RESULT_OK resolves the JavaScript call, and RESULT_CANCELED closes the host activity
			// without answering it. Any other code only clears the flag.
			if (resultCode == Activity.RESULT_OK) {
				callback.success();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				cordova.getActivity().finish();
			}
			break;
		case 909192: // passcodescreen
			// Any result other than RESULT_OK is reported as error 300.
			if (resultCode == Activity.RESULT_OK) {

				callback.success();
			} else {
				try {
					JSONObject result = new JSONObject();
					result.put("code", LockErr.PASSCODE_NOT_INPUT.getCode());
					result.put("message",
							LockErr.PASSCODE_NOT_INPUT.getMessage());
					callback.error(result);
				} catch (Exception e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(logTag, e);
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	// keys of the setPasscode options
		private enum lockOption {
			/**
			 * Constant names are read with name() as the JSON keys of the setPasscode options, so
			 * renaming one changes the key the JavaScript side must send.
			 */
			type,
			timeout,
			retry,
			passcodeLength,
			android,
			lockscreen,
			passcodescreen
		}

	public enum LockErr {

		/**
		 * Messages are resolved only once, when LockErr is first initialised. JSON_EXCEPTION
		 * carries an empty message because its handler sends the exception text instead.
		 */
		LOCK_MODE_ERROR(100, StringResolver.getInstance().resolveStringResource(
				"mxp_lock_err_lockmode")), SET_PASSCODE_OPTION_FAIL(200,
				StringResolver.getInstance().resolveStringResource(
						"mxp_lock_err_setoption")), PASSCODE_NOT_INPUT(300,
				StringResolver.getInstance().resolveStringResource(
						"mxp_lock_err_passcode_not_input")), OTHER_LOCK_SCREEN(
				400, StringResolver.getInstance().resolveStringResource(
						"mxp_lock_err_other_lock_screen")), JSON_EXCEPTION(500,
				"");

		private int code;
		private String message;

		private LockErr(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public final int getCode() {
			return code;
		}

		public final String getMessage() {
			return message;
		}
	}

}
