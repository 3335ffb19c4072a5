/*
 * Checks which page URLs get the JavaScript bridge. The started app's plugin manager is asked
 * about an asset page and loopback pages. Then a WhiteListManager, built through its non-public
 * constructor, is checked against a list that names one page. The static urlWhiteList is swapped
 * only around that constructor and put back at once, so the rest of the process keeps the shipped
 * value.
 */
package com.solvador.command.whitelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import java.lang.reflect.Constructor;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bridge as a page asks for it: the plugin manager grants it to file pages and to the pages of
 * hybridapp.xml's urlWhiteList (127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListManagerTest {

	@Test
	public void grantsTheBridgeToWhiteListedPagesOnly() throws Exception {
		PluginManager plugins = AppBridge.start().activity.getAppView().getCordovaWebView().getPluginManager();
		assertTrue(plugins.shouldAllowBridgeAccess("file:///android_asset/www/index.html"));
		assertTrue(plugins.shouldAllowBridgeAccess("http://127.0.0.1:8080/page.html"));
		assertFalse(plugins.shouldAllowBridgeAccess("http://localhost:8080/page.html"));
		assertFalse(plugins.shouldAllowBridgeAccess("http://127.0.0.10:8080/page.html"));

		// a list that names a page
		String list = MxpBaseProperties.urlWhiteList;
		MxpBaseProperties.urlWhiteList = "127.0.0.1/app/index.html";
		Constructor<WhiteListManager> made = WhiteListManager.class.getDeclaredConstructor();
		made.setAccessible(true);
		// The list is read when the manager is built, so restoring the field right after
		// newInstance leaves this instance holding the one-page list.
		WhiteListManager pages = made.newInstance();
		MxpBaseProperties.urlWhiteList = list;
		assertTrue(pages.isUrlAllowed("http://127.0.0.1/app/index.html"));
		// Naming a page narrows the entry to that path: another page on the same host is refused.
		assertFalse(pages.isUrlAllowed("http://127.0.0.1/other.html"));
	}
}
