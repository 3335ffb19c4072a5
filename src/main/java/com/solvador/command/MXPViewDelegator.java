/*
 * Connects an activity's root layout and web view to the base delegator's shared fields, registers
 * the Cordova web view as the plugin manager's current view, switches global cookie syncing on and
 * off, and reads decrypted scripts.
 */
package com.solvador.command;

import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;

import com.solvador.api.PluginManager;
import com.solvador.resource.ResourceDecryptManager;

public class MXPViewDelegator extends MxpBaseDelegator {

	public MXPViewDelegator(MXPBaseActivity activity) {
		super(activity);
	}


	public final void setRootLayout(LinearLayout layout) {
		super.root = layout;
	}

	public final void setAppView(MXPWebView webView) {
		super.appView = webView;
		// The appView field is read here, so it must be assigned first; the plugin manager then
		// records this Cordova web view as its current one.
		PluginManager pm = (PluginManager) appView.getCordovaWebView().getPluginManager();
		pm.setCurrentAppView(appView.getCordovaWebView()); 
	}
	
	public static void startCookieSync() {
        CookieSyncManager.getInstance().startSync();
	}
	
	public static void stopCookieSync() {
        CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void setBounds(boolean flag) {
		super.setBounds(flag);
	}
	
	@Override
	public boolean isBounds() {
		return super.isBounds();
	}
	
	public final String readValue(String domain, String kind) {
		// Passes domain and kind unchanged to the decrypt manager instance obtained with the base
		// delegator's mxp field.
		return ResourceDecryptManager.getInstance(super.mxp).decryptScript(domain, kind);
	}

}
