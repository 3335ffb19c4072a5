package com.zenteza.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileUtilTest {

	private AppBridge app;

	/** The header and body of the one answer to the call. */
	private JSONObject call(String action, String args) throws Exception {
		String answer = app.call("MobileUtil", action, args);
		// The JSON body starts at the first '{'; the text before it is the answer's prefix.
		return new JSONObject(answer.substring(answer.indexOf('{')));
	}

	@Test
	public void answersHashCipherAndInstalledApps() throws Exception {
		app = AppBridge.start();
		assertEquals("{\"header\":{\"returnCode\":0,\"returnDesc\":\"succ\"},\"body\":{\"encData\":"
				+ "\"9b71d224bd62f3785d96d46ad3ea3d73319bfbc2890caadae2dff72519673ca72323c3d99ba5c11d7c7acc6e14b8c5da0c4663475c2e5c3adef46f73bcdec043\"}}",
				call("SHA512", "[\"hello\"]").toString());
		String sealed = call("SECURITY256", "[\"EN\",\"hello\"]").getJSONObject("body").getString("data");
		// Only the round trip is checked, not the sealed text.
		assertEquals("hello", call("SECURITY256", "[\"DE\",\"" + sealed + "\"]").getJSONObject("body").getString("data"));
		// isInstalled is the string "1" or "0".
		assertEquals("1", call("ISINSTALLED", "[\"kr.ac.zenbebex.kulhouse\"]").getJSONObject("body").getString("isInstalled"));
		assertEquals("0", call("ISINSTALLED", "[\"com.example.none\"]").getJSONObject("body").getString("isInstalled"));
	}

	@Test
	public void answersFail() throws Exception {
		app = AppBridge.start();
		String fail = "{\"returnCode\":1,\"returnDesc\":\"fail\"}";
		assertEquals(fail, call("SHA512", "[]").getString("header"));
		assertEquals(fail, call("DOWNLOADFROMSTORE", "[]").getString("header"));
		// Missing arguments and an unknown action all get the same fail header.
		assertEquals(fail, call("NOSUCHACTION", "[]").getString("header"));
		File file = new File(app.activity.getCacheDir(), "doc.zzz");
		assertTrue(file.createNewFile());
		// An existing file named .zzz answers returnCode 10, not the general fail code 1.
		assertEquals(10, call("FILELINK", "[\"" + file + "\"]").getJSONObject("header").getInt("returnCode"));
	}
}
