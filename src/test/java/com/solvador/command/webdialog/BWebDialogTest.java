/*
 * Tests BWebDialog, which opens a page in a WebDialogActivity, started for result, with a native
 * header and footer around it. The host's open call yields the start intent, and the test builds a
 * second AppBridge for the dialog from it. Header and footer actions then run on that bridge, and
 * closing sends the result back to the host's onClose callback. Views are found by the fixed ids
 * 100 to 105: title, left and right header buttons, then the footer's back, forward and system
 * browser buttons.
 */
package com.solvador.command.webdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.AppBridge;
import com.solvador.command.MXPWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * A page in a dialog activity with a native header and footer, opened through the host page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BWebDialogTest {

	/**
	 * Text of the TextView with that id under the dialog's root layout.
	 */
	private static String text(LinearLayout root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The colour of the header, which holds the left button 101. */
	private static int headerColor(AppBridge dialog) {
		// Throws ClassCastException if the header background is not a plain ColorDrawable.
		return ((ColorDrawable) ((View) dialog.activity.getRootLayout().findViewById(101).getParent()).getBackground()).getColor();
	}

	@Test
	public void opensThePageWithItsHeaderAndFooterAndRunsTheCloseCallback() throws Exception {
		AppBridge app = AppBridge.start();
		// The third argument names the host callback that runs on close; argument is passed as a
		// JSON string.
		assertTrue(app.call("BWebDialog", "open", "[\"page.html\",{\"headerTitleText\":\"Title\",\"headerBackButtonText\":\"Back\","
				+ "\"headerCloseButtonText\":\"Close\",\"footerBackButtonText\":\"<\",\"footerForwardButtonText\":\">\","
				+ "\"footerSystemBrowserButtonText\":\"Web\",\"argument\":\"{\\\"k\\\":5}\"},\"onClose\"]").endsWith("S01 BWebDialog1 sOK"));
		// Robolectric does not launch the started activity itself, so the test builds the dialog
		// from the intent the host started for result.
		Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		AppBridge dialog = new AppBridge(WebDialogActivity.class, intent);
		MXPWebView page = dialog.activity.getAppView();
		assertEquals("file:///android_asset/www/page.html", shadowOf(page).getLastLoadedUrl());
		page.getSystemWebViewClient().onPageFinished(page, "file:///android_asset/www/page.html");
		// A JSON argument is parsed and handed to the page as an object once the page finishes
		// loading.
		assertTrue(dialog.messages().contains("Mxp.fireMessageEvent('webdialog', {\"k\":5}, true);"));

		LinearLayout root = dialog.activity.getRootLayout();
		assertEquals("Title", text(root, 100));
		assertEquals("Back", text(root, 101));
		assertEquals("Close", text(root, 102));
		// Footer back, forward and browser texts, in that order.
		assertEquals("<>Web", text(root, 103) + text(root, 104) + text(root, 105));
		assertTrue(dialog.call("BWebDialog", "setHeaderTitleProperties", "[{\"text\":\"New\",\"textAlign\":\"left\"}]").endsWith("sOK"));
		assertEquals("New", text(root, 100));
		// The getter reports visible as the string true and echoes textAlign.
		assertTrue(dialog.call("BWebDialog", "getHeaderTitleProperties", "[]").endsWith("{\"text\":\"New\",\"visible\":\"true\",\"textAlign\":\"left\"}"));
		assertTrue(dialog.call("BWebDialog", "setHeaderRightButtonProperties", "[{\"text\":\"X\"}]").endsWith("sOK"));
		assertEquals("X", text(root, 102));
		assertTrue(dialog.call("BWebDialog", "getHeaderRightButtonProperties", "[]").endsWith("{\"text\":\"X\",\"visible\":\"true\"}"));

		ShadowWebView history = shadowOf(page);
		// Two entries give the page a history to move in; the clicks below must cause one goBack
		// call and one goForward call.
		history.pushEntryToHistory("http://127.0.0.1/a");
		history.pushEntryToHistory("http://127.0.0.1/b");
		root.findViewById(103).performClick();
		root.findViewById(104).performClick();
		assertEquals(1, history.getGoBackInvocations());
		assertEquals(1, history.getGoForwardInvocations());
		// Registers a handler for viewing the last URL so the browser button's intent resolves;
		// the started activity must carry that URL.
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/b")).addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "Browser";
		shadowOf(dialog.activity.getPackageManager()).addResolveInfoForIntent(browser, info);
		root.findViewById(105).performClick();
		assertEquals(browser.getData(), shadowOf(dialog.activity).getNextStartedActivity().getData());

		// close stores its argument as the result and finishes the dialog.
		dialog.call("BWebDialog", "close", "[{\"a\":1}]");
		assertTrue(dialog.activity.isFinishing());
		// Robolectric does not pass the result back by itself, so the test hands the dialog's
		// result intent to the host, which runs onClose with the data.
		shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(dialog.activity).getResultIntent());
		assertTrue(app.messages().endsWith("JonClose({\"a\":1})"));
	}

	@Test
	public void refusesBadArgumentsAndHeadersThatAreNotShown() throws Exception {
		AppBridge app = AppBridge.start();
		// Callback numbers count the host's calls: open without options fails as 1, header
		// properties asked in the main activity fail as 2, and close data given as a string fails
		// as 3.
		assertTrue(app.call("BWebDialog", "open", "[\"page.html\"]").contains("F09 BWebDialog1"));
		assertTrue(app.call("BWebDialog", "getHeaderTitleProperties", "[]").contains("F09 BWebDialog2"));
		assertTrue(app.call("BWebDialog", "setCloseCallbackData", "[\"x\"]").contains("F09 BWebDialog3"));
	}

	@Test
	public void colorsTheHeaderShowsAFooterOfOneTextAndPassesAnArgumentOfWords() throws Exception {
		AppBridge app = AppBridge.start();
		// Only the browser button is given for the footer, and custom.headerTitle colours the
		// title bar.
		app.call("BWebDialog", "open", "[\"page.html\",{\"footerSystemBrowserButtonText\":\"Web\",\"argument\":\"hello world\","
				+ "\"custom\":{\"headerTitle\":{\"text\":\"T\",\"backgroundColor\":\"#0000FF\"}}},\"onClose\"]");
		AppBridge dialog = new AppBridge(WebDialogActivity.class, shadowOf(app.activity).getNextStartedActivityForResult().intent);
		MXPWebView page = dialog.activity.getAppView();
		page.getSystemWebViewClient().onPageFinished(page, "file:///android_asset/www/page.html");
		// An argument that is not JSON reaches the page as a JSON string.
		assertTrue(dialog.messages().contains("Mxp.fireMessageEvent('webdialog', \"hello world\", true);"));
		assertEquals("Web", text(dialog.activity.getRootLayout(), 105));
		// #0000FF gives Color.BLUE; named colours such as green and red are accepted as well.
		assertEquals(Color.BLUE, headerColor(dialog));
		assertTrue(dialog.call("BWebDialog", "setHeaderTitleProperties", "[{\"backgroundColor\":\"green\"}]").endsWith("sOK"));
		assertEquals(Color.GREEN, headerColor(dialog));
		// The getter returns the colour as it was given, not as a number.
		assertTrue(dialog.call("BWebDialog", "getHeaderTitleProperties", "[]").contains("\"backgroundColor\":\"green\""));

		// custom.headerColor is a second way to colour the header.
		app.call("BWebDialog", "open", "[\"page.html\",{\"headerTitleText\":\"T\",\"custom\":{\"headerColor\":\"red\"}},\"onClose\"]");
		assertEquals(Color.RED, headerColor(new AppBridge(WebDialogActivity.class, shadowOf(app.activity).getNextStartedActivityForResult().intent)));
	}
}
