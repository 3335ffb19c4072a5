/*
 * Delivers a view link to the engine activity twice: first as its starting intent, then as a new
 * intent to the running activity. It reads the appintent event scripts that the shadow web view
 * records. A link at start fires after onPageFinished, exactly once. A link to a running app fires
 * on resume without waiting for a page.
 */
package com.solvador.command.appintent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solvador.AppBridge;
import com.solvador.EngineActivity;
import com.solvador.ShadowLoadingWebView;
import com.solvador.command.MXPWebView;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * A deep link reaches the page as an 'appintent' message event: once the page has loaded when it
 * starts the app, and at once when it comes to the running app as a new intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class DeepLinkTest {

	@Test
	public void givesTheLinkDataToThePage() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kulhouse://open?a=1&b=two%20words")).putExtra("s", "t");
		// The explicit class makes Robolectric start EngineActivity with the link as its intent.
		AppBridge app = new AppBridge(EngineActivity.class, link.setClass(org.robolectric.RuntimeEnvironment.getApplication(), EngineActivity.class));
		MXPWebView view = app.activity.getAppView();
		List<String> loads = ((ShadowLoadingWebView) Shadow.extract(view)).loads;
		assertEquals("file:///android_asset/www/index.html", loads.get(loads.size() - 1));

		// Called by hand because the start link's event waits for the page to finish, and the
		// shadow web view does not finish pages itself.
		view.getSystemWebViewClient().onPageFinished(view, "file:///android_asset/www/index.html");
		String event = "javascript:Mxp.fireMessageEvent('appintent', ";
		List<String> events = loads.stream().filter(url -> url.startsWith(event)).collect(Collectors.toList());
		// Exactly one event, so the start link is not delivered again on a later load.
		assertEquals(1, events.size());
		// The JSON argument is cut out between the fixed script prefix and the ", false);" suffix.
		JSONObject data = new JSONObject(events.get(0).substring(event.length(), events.get(0).length() - ", false);".length()));
		// The query values arrive decoded (%20 becomes a space), the intent extra s joins them,
		// and length 3 shows that no other keys are added.
		assertEquals("1 two words t 3", data.get("a") + " " + data.get("b") + " " + data.get("s") + " " + data.length());
		// The activity clears the intent's data once it has been delivered.
		assertNull(app.activity.getIntent().getData());

		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// Pause, new intent, then resume is the order in which Android delivers a new intent to a
		// running activity.
		host.callActivityOnPause(app.activity);
		host.callActivityOnNewIntent(app.activity, new Intent(Intent.ACTION_VIEW, Uri.parse("kulhouse://open?c=3")));
		host.callActivityOnResume(app.activity);
		assertEquals("javascript:Mxp.fireMessageEvent('appintent', {\"c\":\"3\"}, false);", shadowOf(view).getLastLoadedUrl());

		// a link that carries an encoded address: the web view percent-decodes the script URL before it runs it
		host.callActivityOnPause(app.activity);
		host.callActivityOnNewIntent(app.activity, new Intent(Intent.ACTION_VIEW, Uri.parse("kulhouse://open?next=http%3A%2F%2Fh%2Fa%2520b")));
		host.callActivityOnResume(app.activity);
		String script = Uri.decode(shadowOf(view).getLastLoadedUrl());
		// The link's query is decoded once (%3A becomes ":" and %2520 becomes %20). After the web
		// view's own decoding, the page still gets %20 and not a space, so the script keeps one
		// layer of encoding.
		assertEquals("http://h/a%20b", new JSONObject(script.substring(event.length(), script.length() - ", false);".length())).get("next"));
	}
}
