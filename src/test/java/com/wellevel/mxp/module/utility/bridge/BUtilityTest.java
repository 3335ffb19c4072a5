/*
 * Drives the BUtility plugin through the bridge. Brightness is set and read back, keep-screen-on
 * shows as a window flag, and text is spoken and stopped on Robolectric's TextToSpeech once its
 * init listener reports success. A page screenshot comes back as a Base64 PNG of the asked size. A
 * second test covers the error answers for out-of-range or non-numeric brightness and an
 * unsupported speech language.
 */
package com.wellevel.mxp.module.utility.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowManager;

import com.solvador.AppBridge;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Device utilities through the bridge: speech (Robolectric's engine, started as the device starts
 * it), a screenshot of the page, the window's brightness and keep-screen-on flag.
 */
@RunWith(RobolectricTestRunner.class)
public class BUtilityTest {

	/**
	 * Only the end of the answer is compared, so whatever precedes the status is ignored; a null
	 * answer fails with "null" as its message.
	 */
	private static void assertAnswer(String expected, String got) {
		assertTrue(got, got != null && got.endsWith(expected));
	}

	@Test
	public void brightnessIsSetAndReadBackSpeechSpokenAndThePageShot() throws Exception {
		AppBridge app = AppBridge.start();
		assertAnswer("S01 BUtility1 sOK", app.call("BUtility", "setDeviceBrightness", "[0.3]"));
		assertAnswer("S01 BUtility2 n0.3", app.call("BUtility", "getDeviceBrightness", "[]"));
		assertAnswer("S01 BUtility3 sOK", app.call("BUtility", "setKeepScreenOn", "[true]"));
		assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// Korean is made available so the language check in startSpeak succeeds, unlike xx-XX in
		// the second test.
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		app.call("BUtility", "startSpeak", "[\"\uC548\uB155\",\"ko_KR\"]");
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Robolectric's engine never calls onInit by itself; the test reports success here, and
		// only then does the plugin answer and speak.
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertAnswer("S01 BUtility4 sOK", app.messages());
		assertEquals("\uC548\uB155", shadowOf(speech).getLastSpokenText());
		assertEquals(Locale.KOREA, shadowOf(speech).getCurrentLanguage());
		assertAnswer("S01 BUtility5 sOK", app.call("BUtility", "stopSpeak", "[]"));
		assertTrue(shadowOf(speech).isStopped());

		String shot = app.call("BUtility", "takeWebViewScreenshot", "[40,30]");
		assertTrue(shot, shot.contains("S01 BUtility6 s"));
		// 11 is the length of "BUtility6 s", so the substring begins at the Base64 text.
		byte[] png = Base64.decode(shot.substring(shot.indexOf("BUtility6 s") + 11), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The pixel count 40 * 30 = 1200 is checked as a product, not each side separately.
		assertEquals(40 * 30, bitmap.getWidth() * bitmap.getHeight());
	}

	@Test
	public void badParametersAnswerAnError() throws Exception {
		AppBridge app = AppBridge.start();
		// 2 is above the allowed maximum of 1.
		assertAnswer("F09 BUtility1 sBrightness must be 1 or less.", app.call("BUtility", "setDeviceBrightness", "[2]"));
		// A string where a number is expected is answered with "JSON error".
		assertAnswer("F08 BUtility2 sJSON error", app.call("BUtility", "setDeviceBrightness", "[\"bright\"]"));
		app.call("BUtility", "startSpeak", "[\"Hi\",\"xx-XX\"]");
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertAnswer("F09 BUtility3 sLanguage not supported: xx-XX", app.messages());
	}
}
