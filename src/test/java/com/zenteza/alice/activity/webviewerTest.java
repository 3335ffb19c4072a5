/*
 * Opens a page through MobileUtil.OPENWEBVIEW and builds the webviewer activity from the intent
 * the bridge started. It then checks the title, the loaded URL, the bar colour and visibility and
 * the WebView settings, and that the back key finishes the viewer.
 */
package com.zenteza.alice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class webviewerTest {

	@Test
	public void opensThePageWithTitleBarColourAndFlags() throws Exception {
		AppBridge app = AppBridge.start();
		// isBack, isLink, isReload, isRightBtn, isShow
		app.call("MobileUtil", "OPENWEBVIEW", "[\"Notice\",\"127.0.0.1:8080/n\",\"#336699\",true,false,true,false,false]");
		// Robolectric does not launch started activities, so the intent is taken from the bridge's
		// activity and built by hand.
		webviewer viewer = Robolectric.buildActivity(webviewer.class, shadowOf(app.activity).getNextStartedActivity()).setup().get();
		View bar = viewer.findViewById(viewer.getResources().getIdentifier("llTitleBar", "id", viewer.getPackageName()));
		TextView title = viewer.findViewById(viewer.getResources().getIdentifier("text_title", "id", viewer.getPackageName()));
		assertEquals("Notice", title.getText().toString());
		assertEquals("http://127.0.0.1:8080/n", shadowOf(webviewer.mWvBrowser).getLastLoadedUrl());
		assertEquals(Color.parseColor("#336699"), ((ColorDrawable) bar.getBackground()).getColor());
		// isShow is false, so the bar stays GONE even though its colour was set.
		assertEquals(View.GONE, bar.getVisibility());
		WebSettings settings = webviewer.mWvBrowser.getSettings();
		// Three settings are joined into one string, so a failure shows all of them at once.
		assertEquals("false true false", settings.getUseWideViewPort() + " " + settings.getJavaScriptEnabled() + " " + settings.getBuiltInZoomControls());
		// isBack is true in the call above, and the back key is expected to finish the viewer.
		viewer.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
	}
}
