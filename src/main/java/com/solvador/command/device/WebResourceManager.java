package com.solvador.command.device;

import org.apache.cordova.engine.SystemWebView;

/**
 * Clears what the web views keep of loaded resources.
 */
public final class WebResourceManager {

    private WebResourceManager() {
    }

    /**
     * Drops the memory and disk cache; the disk cache is shared by every web view of the app.
     * Must run on the UI thread.
     */
    public static void clearAllCache(SystemWebView webView) {
        webView.clearCache(true);
    }
}
