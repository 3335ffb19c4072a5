package com.wellevel.mxp.module.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.solvador.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

/**
 * Device functions behind BUtility: text to speech, a screenshot of the web view, the window's
 * brightness and its keep-screen-on flag. Each call answers its callback once, from the UI thread.
 */
public class BDeviceController implements TextToSpeech.OnInitListener {
	private final String logTag = "BDeviceController";
	private final Activity activity;
	private TextToSpeech tts = null;
	/** TextToSpeech.SUCCESS or ERROR once the engine has started, null before. */
	private Integer ttsStatus = null;
	/** Speech asked for while the engine starts. */
	private final ArrayList<Runnable> waitingSpeech = new ArrayList<Runnable>();

	public BDeviceController(CordovaInterface cordova) {
		this.activity = cordova.getActivity();
	}

	public void destroy() {
		if (this.tts != null) {
			this.tts.shutdown();
		}
	}

	/**
	 * Speaks text, replacing any speech under way. type is the language as a locale tag ("ko-KR",
	 * "en_US"); "" keeps the engine's. Answered once the text is queued.
	 */
	public void startSpeak(final String text, final String type, final CallbackContext callbackContext) {
		// tts, ttsStatus and waitingSpeech are touched only from here and the engine's callbacks.
		this.activity.runOnUiThread(() -> {
			Runnable speech = () -> speak(text, type, callbackContext);
			// Once the engine has answered, speech runs or fails at once instead of queueing.
			if (ttsStatus != null) {
				speech.run();
				return;
			}
			// The engine starts asynchronously, on first use.
			waitingSpeech.add(speech);
			// Only the first call starts the engine; calls while it starts only queue.
			if (tts == null) {
				tts = new TextToSpeech(activity, this);
			}
		});
	}

	@Override
	public void onInit(int status) {
		// Set before the queued speech runs, because speak reads it.
		this.ttsStatus = status;
		for (Runnable speech : this.waitingSpeech) {
			speech.run();
		}
		// Cleared after running so no speech is answered twice.
		this.waitingSpeech.clear();
	}

	private void speak(String text, String type, CallbackContext callbackContext) {
		// After a failed start every speech call answers with this error.
		if (this.ttsStatus != TextToSpeech.SUCCESS) {
			callbackContext.error("Text to speech is unavailable.");
			return;
		}
		if (type.length() > 0
				&& this.tts.setLanguage(Locale.forLanguageTag(type.replace('_', '-'))) < TextToSpeech.LANG_AVAILABLE) {
			callbackContext.error("Language not supported: " + type);
			return;
		}
		// QUEUE_FLUSH drops speech under way; success means queued, not spoken.
		if (this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "BUtility") == TextToSpeech.SUCCESS) {
			callbackContext.success();
		} else {
			callbackContext.error("Speech failed.");
		}
	}

	public void stopSpeak(final CallbackContext callbackContext) {
		this.activity.runOnUiThread(() -> {
			if (tts != null) {
				tts.stop();
			}
			callbackContext.success();
		});
	}

	/**
	 * Answers the web view as a base64 PNG, scaled to width x height when both are above 0. The view
	 * is drawn at the size it was measured at by its last layout.
	 */
	public void takeWebViewScreenshot(final int width, final int height, final CordovaWebView webView,
			final CallbackContext callbackContext) {
		this.activity.runOnUiThread(() -> {
			try {
				View view = webView.getView();
				// A view with zero measured width or height makes createBitmap throw, handled
				// below.
				Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				if (width > 0 && height > 0) {
					// Scaled to exactly width x height, so the aspect ratio may change.
					bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
				// NO_WRAP keeps the base64 on one line for the page.
				callbackContext.success(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
			} catch (RuntimeException e) {
				// A view not measured yet has no size to draw.
				LogUtil.log(logTag, e);
				callbackContext.error("Screenshot failed.");
			}
		});
	}

	/**
	 * Sets the window's brightness from 0 to 1; a negative value gives it back to the system.
	 */
	public void setDeviceBrightness(final double brightness, final CallbackContext callbackContext) {
		// Checked before posting, so a value above 1 is refused without touching the window.
		if (brightness > 1) {
			callbackContext.error("Brightness must be 1 or less.");
			return;
		}
		this.activity.runOnUiThread(() -> {
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			// BRIGHTNESS_OVERRIDE_NONE hands control back to the system setting.
			params.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
					: (float) brightness;
			activity.getWindow().setAttributes(params);
			callbackContext.success();
		});
	}

	/**
	 * Answers the window's brightness from 0 to 1, or the system's when the window sets none.
	 */
	public void getDeviceBrightness(final CallbackContext callbackContext) {
		this.activity.runOnUiThread(() -> {
			float brightness = activity.getWindow().getAttributes().screenBrightness;
			// A negative value means the window sets no brightness of its own.
			if (brightness < 0) {
				// The system setting runs 0 to 255, e.g. 128 gives about 0.502; 255 (full) is
				// assumed when it cannot be read.
				brightness = Settings.System.getInt(activity.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
			}
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, brightness));
		});
	}

	public void setKeepScreenOn(final boolean keepScreenOn, final CallbackContext callbackContext) {
		this.activity.runOnUiThread(() -> {
			// The flag holds only while this window is shown.
			if (keepScreenOn) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			callbackContext.success();
		});
	}
}
