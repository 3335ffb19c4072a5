/*
 * Drives the loading overlay through the BLoadingHandler bridge service. It sets properties, reads
 * them back, then fires page start and finish by hand to see the overlay shown, its frames
 * animated, the back key held and the loading state cleared. A second test checks the error
 * answers for a missing image or an opacity of 1.5, and that a refused image list is not the one
 * read back.
 */
package com.solvador.command.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.solvador.AppBridge;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseProperties;

import java.time.Duration;

import org.apache.cordova.engine.SystemWebViewClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The loading overlay as the page sets it (BLoadingHandler) and the web view's page events show it.
 */
@RunWith(RobolectricTestRunner.class)
public class MXPLoadingPluginsTest {

	@After
	public void restore() {
		// The loading visibility is static, so it is reset after each test to keep later tests
		// from starting with the overlay on.
		MxpBaseProperties.setLoadingVisible(false);
	}

	private static int drawable(AppBridge app, String name) {
		// Looks up a drawable id by name in the app package. getIdentifier returns 0 for an
		// unknown name.
		return app.activity.getResources().getIdentifier(name, "drawable", app.activity.getPackageName());
	}

	@Test
	public void showsTheOverlayWhileAPageLoads() throws Exception {
		AppBridge app = AppBridge.start();
		// Every value goes in as a string. getProperties below answers the interval and visible
		// flag as number and boolean, the opacity as a string, the images joined by a comma, and
		// enableKeyHandler false since it was not set.
		assertTrue(app.call("BLoadingHandler", "setProperties", "[{\"images\":[\"logo\",\"refresh\"],\"animationInterval\":\"200\","
				+ "\"text\":\"Wait\",\"opacity\":\"0.5\",\"visible\":\"true\"}]").contains("S01 BLoadingHandler1 sOK"));
		assertTrue(app.call("BLoadingHandler", "getProperties", "[]").contains("S01 BLoadingHandler2 {\"images\":\"logo,refresh\","
				+ "\"animationInterval\":200,\"text\":\"Wait\",\"visible\":true,\"opacity\":\"0.5\",\"enableKeyHandler\":false}"));

		MXPWebView view = app.activity.getAppView();
		SystemWebViewClient client = view.getSystemWebViewClient();
		// Calling onPageStarted directly stands for the web view starting a load, which is what
		// shows the overlay.
		client.onPageStarted(view, "file:///android_asset/www/index.html", null);
		MXPLoadingPlugins.Overlay overlay = (MXPLoadingPlugins.Overlay) app.activity.getWindow().getDecorView()
				.findViewWithTag(MXPLoadingPlugins.overlayTag);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("Wait", overlay.text.getText().toString());
		assertEquals(0.5f, overlay.getAlpha(), 0f);
		assertEquals(drawable(app, "logo"), shadowOf(overlay.image.getDrawable()).getCreatedFromResId());
		// Advancing the main looper by the 200 ms animationInterval moves the overlay from the
		// first image to the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(drawable(app, "refresh"), shadowOf(overlay.image.getDrawable()).getCreatedFromResId());
		assertTrue(LoadingGuard.isLoading());
		// While loading, the back key is consumed and onKeyDown returns true.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		client.onPageFinished(view, "file:///android_asset/www/index.html");
		// onPageFinished hides the overlay with GONE, and the loading guard drops back to false.
		assertEquals(View.GONE, overlay.getVisibility());
		assertFalse(LoadingGuard.isLoading());
	}

	@Test
	public void refusesAnUnknownImageOrABadOpacity() throws Exception {
		AppBridge app = AppBridge.start();
		// An image name with no drawable is refused with code 3.
		assertTrue(app.call("BLoadingHandler", "setProperties", "[{\"images\":[\"nothing\"]}]")
				.contains("F09 BLoadingHandler1 {\"code\":3,\"message\":\"Not Exist Files\"}"));
		// The images are valid, but opacity 1.5 is refused with code 2.
		assertTrue(app.call("BLoadingHandler", "setProperties", "[{\"images\":[\"logo\"],\"opacity\":\"1.5\"}]")
				.contains("F09 BLoadingHandler2 {\"code\":2,\"message\":\"Invalid paramter\"}"));
		// One missing name refuses the whole list with code 3, and getProperties below shows that
		// "logo,nothing" was not stored.
		assertTrue(app.call("BLoadingHandler", "setProperties", "[{\"images\":[\"logo\",\"nothing\"]}]").contains("F09 BLoadingHandler3 {\"code\":3,"));
		// This is the fourth call on this bridge, so the one after it answers as BLoadingHandler5.
		assertTrue(app.call("BLoadingHandler", "getProperties", "[]").contains("{\"images\":\"logo\","));
		// what was refused is not kept for a later call
		assertTrue(app.call("BLoadingHandler", "setProperties", "[{\"text\":\"Wait\"}]").contains("S01 BLoadingHandler5 sOK"));
	}
}
