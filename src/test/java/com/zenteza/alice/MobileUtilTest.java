/*
 * Drives the "MobileUtil" plugin through AppBridge.call. Each reply is cut to its JSON part and
 * checked by header and body. The tests cover hashing, a seal-and-open round trip, package lookup,
 * failure codes, shortcut broadcasts and screen capture. Every test starts its own bridge before
 * calling.
 */
package com.zenteza.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solvador.AppBridge;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileUtilTest {

	private AppBridge app;

	/** The header and body of the one answer to the call. */
	private JSONObject call(String action, String args) throws Exception {
		// The reply can carry text before the JSON, so parsing starts at the first '{'.
		String answer = app.call("MobileUtil", action, args);
		return new JSONObject(answer.substring(answer.indexOf('{')));
	}

	@Test
	public void answersHashCipherAndInstalledApps() throws Exception {
		app = AppBridge.start();
		// The whole reply is compared as one string, so the header and body fields and their order
		// are both fixed here.
		assertEquals("{\"header\":{\"returnCode\":0,\"returnDesc\":\"succ\"},\"body\":{\"encData\":"
				+ "\"9b71d224bd62f3785d96d46ad3ea3d73319bfbc2890caadae2dff72519673ca72323c3d99ba5c11d7c7acc6e14b8c5da0c4663475c2e5c3adef46f73bcdec043\"}}",
				call("SHA512", "[\"hello\"]").toString());
		String sealed = call("SECURITY256", "[\"EN\",\"hello\"]").getJSONObject("body").getString("data");
		assertEquals("hello", call("SECURITY256", "[\"DE\",\"" + sealed + "\"]").getJSONObject("body").getString("data"));
		assertEquals("1", call("ISINSTALLED", "[\"kr.ac.zenbebex.kulhouse\"]").getJSONObject("body").getString("isInstalled"));
		assertEquals("0", call("ISINSTALLED", "[\"com.example.none\"]").getJSONObject("body").getString("isInstalled"));
	}

	@Test
	public void answersFail() throws Exception {
		app = AppBridge.start();
		String fail = "{\"returnCode\":1,\"returnDesc\":\"fail\"}";
		// An empty argument list, an action missing from the argument list's handler and an
		// unknown action name all give returnCode 1 with "fail".
		assertEquals(fail, call("SHA512", "[]").getString("header"));
		assertEquals(fail, call("DOWNLOADFROMSTORE", "[]").getString("header"));
		assertEquals(fail, call("NOSUCHACTION", "[]").getString("header"));
		assertEquals(fail, call("SECURITY256", "[\"DE\",\"hello\"]").getString("header"));
		File file = new File(app.activity.getCacheDir(), "doc.zzz");
		assertTrue(file.createNewFile());
		// A file whose extension is not recognised gives returnCode 10 rather than the plain
		// failure code 1.
		assertEquals(10, call("FILELINK", "[\"" + file + "\"]").getJSONObject("header").getInt("returnCode"));
	}

	@Test
	public void shortcutArgumentsTakeTheirDefaults() throws Exception {
		app = AppBridge.start();
		String succ = "{\"returnCode\":0,\"returnDesc\":\"succ\"}";
		// With no arguments, both shortcut actions install. An explicit false removes, as the
		// recorded broadcast actions show in order.
		assertEquals(succ, call("ADDSHORTCUT", "[]").getString("header"));
		assertEquals(succ, call("SHORTCUT", "[]").getString("header"));
		assertEquals(succ, call("SHORTCUT", "[false]").getString("header"));
		StringBuilder sent = new StringBuilder();
		// Robolectric records every broadcast sent by the application, so the loop lists their
		// actions in the order they were sent.
		for (Intent intent : shadowOf(app.activity.getApplication()).getBroadcastIntents()) {
			sent.append(intent.getAction()).append(' ');
		}
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT com.android.launcher.action.INSTALL_SHORTCUT "
				+ "com.android.launcher.action.UNINSTALL_SHORTCUT ", sent.toString());
	}

	@Test
	public void screenCaptureTakesItsDefaultQualityAndAnswersItsFailures() throws Exception {
		app = AppBridge.start();
		String fail = "{\"returnCode\":1,\"returnDesc\":\"fail\"}";
		// With no quality argument, capture uses a default and writes a non-empty file named after
		// the argument into the cache directory.
		JSONObject shot = call("BACKIMAGECAPTURE", "[\"shot.jpg\"]");
		assertEquals("shot.jpg", shot.getJSONObject("body").getString("fileName"));
		assertTrue(new File(app.activity.getCacheDir(), "shot.jpg").length() > 0);
		// A quality of "101" is refused with the plain failure header.
		assertEquals(fail, call("BACKIMAGECAPTURE", "[\"shot2.jpg\",\"101\"]").getString("header"));
		assertEquals(fail, PluginsImage.saveDisplay(app.activity, new JSONArray("[\"none/shot.jpg\",\"80\"]")).getString("header"));
	}
}
