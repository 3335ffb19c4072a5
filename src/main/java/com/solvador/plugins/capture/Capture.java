/*
 * Runs one Cordova capture call per execute: the call's action and options go into a
 * CaptureCallbacks entry with its own request code, and startCapture launches the matching system
 * capture intent under that code. onActivityResult looks the entry up by request code, and on
 * success onCaptureResult adds one media file and relaunches with the same entry until the limit
 * is reached. Every answer, success or error, goes through resultHandler.sendResult, which also
 * drops the entry. resultHandler is created in initialize, which must run before execute or
 * onActivityResult.
 */
package com.solvador.plugins.capture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvador.api.MXPCordovaPlugin;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures images, videos and sounds with the device's capture apps (captureImage, captureVideo,
 * captureAudio with options {limit, duration, quality}) and answers with the media files
 * [{name, fullPath, type, lastModifiedDate, size}] or an error {code, message}.
 */
public class Capture extends CordovaPlugin implements MXPCordovaPlugin {

	/**
	 * Error codes sent as {code, message}: 0 when a media file cannot be turned into JSON, 3 for a
	 * cancel or any other non-OK result with nothing gathered, and 20 when no installed app
	 * handles the intent.
	 */
	private static final int CAPTURE_INTERNAL_ERR = 0;
	private static final int CAPTURE_NO_MEDIA_FILES = 3;
	private static final int CAPTURE_NOT_SUPPORTED = 20;

	private final String logTag = "Capture";

	protected CaptureCallbacks resultHandler;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Request codes start at 1 and grow per plugin instance, so a code is never reused while
		// its call is still waiting.
		resultHandler = new CaptureCallbacks();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		LogUtil.log(logTag, "execute call, action : " + action + ", data : " + args.toString());
		// Any other action returns false without answering, leaving the call to Cordova's handling
		// of unknown actions.
		if (!action.equals("captureImage") && !action.equals("captureVideo") && !action.equals("captureAudio")) {
			return false;
		}
		// A missing first argument gives null here, so the call gets limit 1, duration 0 and
		// quality 1.
		startCapture(resultHandler.create(action, args.optJSONObject(0), callbackContext));
		return true;
	}

	/**
	 * Takes the capture app's media Uri (data.getData()) into the call's results, then captures
	 * again until the call's limit is reached.
	 */
	public void onCaptureResult(CaptureCallbacks.Callback callback, Intent data) {
		try {
			callback.results.put(createMediaFile(data.getData()));
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			resultHandler.sendResult(callback, createError(CAPTURE_INTERNAL_ERR, e.getMessage()));
			return;
		}
		// With limit 3, the first file makes results.length() 1, so capture starts again; after
		// the third, 3 < 3 fails and the three files are sent. A limit of 0 or less still yields
		// one file, because the check comes after the put.
		if (callback.results.length() < callback.limit) {
			startCapture(callback);
		} else {
			resultHandler.sendResult(callback, null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		CaptureCallbacks.Callback callback = resultHandler.get(requestCode);
		if (callback == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			// A null intent becomes an empty one.
			onCaptureResult(callback, intent == null ? new Intent() : intent);
		} else if (resultCode == Activity.RESULT_CANCELED && callback.results.length() > 0) {
			// files captured before the cancel are still handed back
			resultHandler.sendResult(callback, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			resultHandler.sendResult(callback, createError(CAPTURE_NO_MEDIA_FILES, "Canceled."));
		} else {
			resultHandler.sendResult(callback, createError(CAPTURE_NO_MEDIA_FILES, "Did not complete!"));
		}
	}

	private void startCapture(CaptureCallbacks.Callback callback) {
		Intent intent;
		if (callback.action.equals("captureImage")) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		} else if (callback.action.equals("captureVideo")) {
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Quality defaults to 1. The duration limit, in seconds, is set only when positive, so
			// 0 leaves the capture app's own limit.
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, callback.quality);
			if (callback.duration > 0) {
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, callback.duration);
			}
		} else {
			// execute only lets captureAudio reach this branch.
			intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		}
		try {
			// The same request code is used on every repeat, so each result finds the same entry
			// and its gathered files.
			cordova.startActivityForResult(this, intent, callback.requestCode);
		} catch (ActivityNotFoundException e) {
			LogUtil.log(logTag, e);
			resultHandler.sendResult(callback, createError(CAPTURE_NOT_SUPPORTED, "No app can capture this media."));
		}
	}

	private JSONObject createMediaFile(Uri uri) throws JSONException {
		// When no real path is found, name and fullPath come from the Uri itself, and
		// lastModifiedDate and size are 0.
		String path = FileUtils.getRealPath(uri.toString());
		File file = path == null ? null : new File(path);
		// The content resolver's type wins; only when it is null is the type guessed from the
		// path, or from the Uri text.
		String type = cordova.getContext().getContentResolver().getType(uri);

		JSONObject mediaFile = new JSONObject();
		mediaFile.put("name", file != null ? file.getName() : uri.getLastPathSegment());
		mediaFile.put("fullPath", file != null ? Uri.fromFile(file).toString() : uri.toString());
		mediaFile.put("type", type != null ? type : FileUtils.getMimeType(path != null ? path : uri.toString()));
		mediaFile.put("lastModifiedDate", file != null ? file.lastModified() : 0);
		mediaFile.put("size", file != null ? file.length() : 0);
		return mediaFile;
	}

	private static JSONObject createError(int code, String message) {
		JSONObject error = new JSONObject();
		try {
			error.put("code", code);
			error.put("message", message);
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
		}
		return error;
	}
}
