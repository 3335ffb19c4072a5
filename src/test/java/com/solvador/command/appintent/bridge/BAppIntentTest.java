/*
 * Checks the intent service: counting the handlers of a scheme and starting one, with extras and
 * flags taken from the call's options, plain or for a result. Then the answers for a scheme
 * nothing handles and an empty scheme.
 */
package com.solvador.command.appintent.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BAppIntentTest {

	/** The one message of an answer, without its length. */
	private static String one(String answer) {
		return answer.substring(answer.indexOf(' ') + 1);
	}

	@Test
	public void startsTheAppThatHandlesTheScheme() throws Exception {
		AppBridge app = AppBridge.start();
		// The count is 1 because the app's own activity handles kulhouse, as the resolve check
		// below shows.
		assertEquals("S01 BAppIntent1 n1", one(app.call("BAppIntent", "query", "[\"kulhouse\"]")));
		// The data option is a JSON string whose keys become string extras; of the two listed
		// flags, only FLAG_ACTIVITY_CLEAR_TOP ends up in the intent's flags.
		assertEquals("S01 BAppIntent2 sOK", one(app.call("BAppIntent", "start",
				"[{\"scheme\":\"kulhouse://open?x=1\",\"data\":\"{\\\"k\\\":\\\"v\\\"}\",\"extra\":[\"FLAG_ACTIVITY_CLEAR_TOP\",\"FLAG_GRANT_READ_URI_PERMISSION\"]}]")));
		Intent started = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("kulhouse://open?x=1", started.getDataString());
		assertEquals("v", started.getStringExtra("k"));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
		assertEquals("com.solvador.EngineActivity", app.activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);

		assertEquals("S01 BAppIntent3 sOK", one(app.call("BAppIntent", "start", "[{\"scheme\":\"kulhouse\",\"useStartActivityForResult\":true}]")));
		ShadowActivity.IntentForResult forResult = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals("kulhouse://", forResult.intent.getDataString());
		assertEquals(88990011, forResult.requestCode);
	}

	@Test
	public void answersABadSchemeOrNoHandler() throws Exception {
		AppBridge app = AppBridge.start();
		// An unknown scheme counts 0 handlers, and starting it fails naming the scheme; an empty
		// one fails as invalid.
		assertEquals("S01 BAppIntent1 n0", one(app.call("BAppIntent", "query", "[\"nosuch\"]")));
		assertEquals("F09 BAppIntent2 sNo application can open nosuch.", one(app.call("BAppIntent", "start", "[{\"scheme\":\"nosuch\"}]")));
		assertEquals("F09 BAppIntent3 sInvalid scheme.", one(app.call("BAppIntent", "start", "[{\"scheme\":\"\"}]")));
	}
}
