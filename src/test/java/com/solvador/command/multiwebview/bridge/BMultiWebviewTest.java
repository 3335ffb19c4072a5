/*
 * Checks the BMultiWebview actions that add, show, hide and close extra MXPWebView instances in
 * the main activity and pass data between their pages. Calls go through the main page's bridge.
 * What reaches an extra view is read through that view's own Cordova bridge, which load() opens
 * and keeps, together with its secret, in the fields the tests share. idleSecond() advances the
 * main looper so that timed transitions end before visibility and the current app view are
 * checked.
 */
package com.solvador.command.multiwebview.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.solvador.AppBridge;
import com.solvador.command.MXPWebView;
import com.solvador.command.multiwebview.MMultiWebviewManager;
import com.solvador.command.multiwebview.MultiWebviewActions;
import com.solvador.command.multiwebview.config.MultiWebviewConfig.MultiWebviewConfigBuilder;
import com.solvador.command.multiwebview.config.MultiWebviewItem;

import java.lang.reflect.Field;
import java.time.Duration;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Extra web views in the main activity, called through its page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BMultiWebviewTest {

	/**
	 * Open arguments with uniqueId and transitionDirection filled in by String.format; the
	 * relative URL resolves under the app's www assets.
	 */
	private static final String OPEN = "[{\"uniqueId\":\"%s\",\"strUrl\":\"w.html\",\"refresh\":false,\"customData\":{\"k\":1},"
			+ "\"clearCache\":false,\"clearSessionCache\":false,\"transitionDirection\":\"%s\",\"transitionDuration\":300}]";

	/**
	 * Set by load(): the extra view's bridge and the secret that lets the test read that bridge's
	 * message queue.
	 */
	private CordovaBridge bridge;
	private int secret;

	/** The view's page loads and its script opens the view's bridge. */
	private void load(MXPWebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		view.getSystemWebViewClient().onPageStarted(view, url, null);
		// SystemWebViewEngine keeps its bridge in a private field, so the test reaches it through
		// reflection.
		Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
		field.setAccessible(true);
		bridge = (CordovaBridge) field.get(view.getCordovaWebView().getEngine());
		// Answering the gap_init prompt as the page would yields the bridge secret as text, and
		// jsRetrieveJsMessages needs that secret.
		secret = Integer.parseInt(bridge.promptOnJsPrompt(url, "", "gap_init:0"));
		view.getSystemWebViewClient().onPageFinished(view, url);
	}

	/** A second passes: transitions end. */
	private static void idleSecond() {
		// One second is longer than the 200 to 300 ms transitions these tests ask for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void opensAWebViewThatGetsEventsAndDataUntilItIsClosed() throws Exception {
		AppBridge app = AppBridge.start();
		MXPWebView main = app.activity.getAppView();
		app.call("BMultiWebview", "open", String.format(OPEN, "w1", "left"));
		// The new view is put at index 0 of the root layout and becomes the activity's current app
		// view.
		MXPWebView view = (MXPWebView) app.activity.getRootLayout().getChildAt(0);
		assertEquals("file:///android_asset/www/w.html", shadowOf(view).getLastLoadedUrl());
		assertSame(view, app.activity.getAppView());
		load(view);
		String load = "{\"type\":\"loadStop\",\"uniqueId\":\"w1\",\"strUrl\":\"w.html\",\"customData\":{\"k\":1}}";
		// loadStart goes to the main page and loadStop to the new view's own page; both carry
		// uniqueId, strUrl and customData.
		assertTrue(app.messages().contains(load.replace("loadStop", "loadStart")));
		assertTrue(bridge.jsRetrieveJsMessages(secret, false).contains(load));
		// The main view is listed under the empty id, before w1.
		assertTrue(app.call("BMultiWebview", "getWebviewList", "[]").endsWith("[\"\",\"w1\"]"));

		// Sends from "" (the main page) to w1; the payload arrives in w1's queue as a recvData
		// event.
		app.call("BMultiWebview", "sendData", "[\"\",\"w1\",{\"x\":2}]");
		assertTrue(bridge.jsRetrieveJsMessages(secret, false).contains("{\"type\":\"recvData\",\"from\":\"\",\"to\":\"w1\",\"data\":{\"x\":2}}"));
		// The broadcast's own answer carries the event for the main page, and w1 gets the same
		// event.
		assertTrue(app.call("BMultiWebview", "sendDataAllWebview", "[\"ev\",{\"y\":3}]").contains("{\"type\":\"recvData\",\"from\":\"ev\",\"data\":{\"y\":3}}"));
		assertTrue(bridge.jsRetrieveJsMessages(secret, false).contains("\"from\":\"ev\""));

		// Hiding sets the view to GONE and hands the current app view back to main; show reverses
		// both.
		app.call("BMultiWebview", "hide", "[\"w1\",\"right\",200]");
		idleSecond();
		assertEquals(View.GONE, view.getVisibility());
		assertSame(main, app.activity.getAppView());
		app.call("BMultiWebview", "show", "[\"w1\",\"left\",200]");
		idleSecond();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertSame(view, app.activity.getAppView());

		// Closing sends exit to the main page and removes the view from both the layout and the
		// list.
		app.call("BMultiWebview", "close", "[\"w1\",\"right\",200]");
		idleSecond();
		assertTrue(app.messages().contains("{\"type\":\"exit\",\"uniqueId\":\"w1\",\"strUrl\":\"w.html\"}"));
		assertSame(main, app.activity.getAppView());
		assertEquals(-1, app.activity.getRootLayout().indexOfChild(view));
		assertTrue(app.call("BMultiWebview", "getWebviewList", "[]").endsWith("[\"\"]"));
	}

	@Test
	public void reportsUnknownWebViewsInvalidParametersAndPagesThatFail() throws Exception {
		AppBridge app = AppBridge.start();
		for (String action : new String[] { "close", "show", "hide" }) {
			// close, show and hide each answer 200 for an id that no view has, and so does
			// sendData.
			assertTrue(app.call("BMultiWebview", action, "[\"none\"]").contains("{\"code\":200,"));
		}
		assertTrue(app.call("BMultiWebview", "sendData", "[\"\",\"none\",{}]").contains("{\"code\":200,"));
		// An open without strUrl and the other fields is a parameter error with code 100, and so
		// is a null id.
		assertTrue(app.call("BMultiWebview", "open", "[{\"uniqueId\":\"w2\"}]").contains("{\"code\":100,"));
		assertTrue(app.call("BMultiWebview", "close", "[null]").contains("{\"code\":100,"));

		app.call("BMultiWebview", "open", String.format(OPEN, "w3", ""));
		MXPWebView view = (MXPWebView) app.activity.getRootLayout().getChildAt(0);
		// The load error fails the open call with code 300 under callback 7, since it was the
		// seventh call of this test, and drops w3 from the list.
		view.getSystemWebViewClient().onReceivedError(view, -2, "unreachable", "file:///android_asset/www/w.html");
		assertTrue(app.messages().contains("F09 BMultiWebview7 {\"code\":300,"));
		assertFalse(app.call("BMultiWebview", "getWebviewList", "[]").contains("w3"));
	}

	@Test
	public void insertsWhereAskedAndSendsNothingToAWebViewClosedMeanwhile() throws Exception {
		AppBridge app = AppBridge.start();
		MXPWebView main = app.activity.getAppView();
		app.call("BMultiWebview", "open", String.format(OPEN, "w4", ""));
		// Inserts straight into the manager, wrapping the main view under id w5, to place it at
		// index 1 between the main id and w4.
		MMultiWebviewManager.getInstance().insertWebview(1, new MultiWebviewItem(new MultiWebviewConfigBuilder("w5").build(), main));
		assertEquals("[, w5, w4]", MMultiWebviewManager.getInstance().getWebviewIds().toString());
		MMultiWebviewManager.getInstance().removeWebview("w5");

		// sendData checks the id on the bridge's thread; w5 is closed before the main thread delivers.
		new MultiWebviewActions(app.activity).sendDataTo("", "w5", new JSONObject());
		// The send to the closed w5 neither throws nor brings it back: the list holds the main id
		// and w4 again.
		assertTrue(app.call("BMultiWebview", "getWebviewList", "[]").endsWith("[\"\",\"w4\"]"));
	}
}
