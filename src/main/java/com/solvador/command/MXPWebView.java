/*
 * A Cordova system WebView subclass that sends key events through a loading guard and the native
 * plugin handler. It decides URL permission from a per-thread override flag combined with the
 * whitelist. It also stores the WebViewClient it is given so that callers can get it back as a
 * SystemWebViewClient or MultiWebviewClient. Network-availability calls flip one static flag that
 * all instances share.
 */
package com.solvador.command;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.solvador.MXPApplication;
import com.solvador.command.loading.LoadingGuard;
import com.solvador.command.multiwebview.MultiWebviewClient;
import com.solvador.command.whitelist.WhiteListManager;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;

public class MXPWebView extends SystemWebView {

    private ZoomButtonsController zoomButtons;
    /**
     * Each thread holds its own flag, so setLinkOverride affects only isUrlAllowed calls made on
     * the same thread.
     */
    private ThreadLocal<Boolean> linkOverrideFlag = new ThreadLocal<>();
    private SystemWebViewClient viewClient;

	// network reachable 상태, setNetworkAvailable 호출마다 토글된다
	private static boolean networkAvailable = true; 

    public MXPWebView(Context context) {
        super(context);
        // Initializes the flag only for the thread that runs the constructor.
        linkOverrideFlag.set(false);

        WebSettings settings = this.getSettings();
        // Pinch zoom still works; only the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        if(zoomButtons != null) {
            zoomButtons.setVisible(false);
            zoomButtons.getZoomControls().setVisibility(View.GONE);
        }
        return result;
    }


    public final void evaluateJavascript(String script){
        // Adds the prefix only when it is missing, so "alert(1)" is sent as "javascript:alert(1)"
        // and an already prefixed script is sent unchanged.
        if(script.startsWith("javascript:")) {
            getCordovaWebView().sendJavascript(script);
        }else{
            getCordovaWebView().sendJavascript("javascript:" + script);
        }
    }

    /**
     * 로딩 중에는 키 이벤트를 소비하고, 그 외에는 native plugin handler 에 처리를 맡긴다.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the loading feature is on but loading key handling is off, every key press is
        // swallowed while LoadingGuard reports loading.
        if (MxpBaseProperties.loadingEnable && !MxpBaseProperties.loadingEnableKeyHandler) {
            if (LoadingGuard.isLoading()) return true;
        }
        // The context must be an MXPBaseActivity, or the cast throws. A true result from the
        // handler lets WebView process the key; a false result consumes it.
        if(MXPApplication.getNativePluginHandler(super.getContext()).onKeyDown((MXPBaseActivity) super.getContext(), keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }


    public final void setLinkOverride(boolean flag) {
        linkOverrideFlag.set(flag);
    }


    public final boolean isUrlAllowed(String url) {
        // An active override allows any URL without consulting the whitelist.
        return linkOverrideFlag.get() || WhiteListManager.getInstance().isUrlAllowed(url);
    }

    public final MultiWebviewClient getMultiWebViewClient() {
        MultiWebviewClient multiWebViewClient = null;

        // Returns null when no client has been set or the client is not a MultiWebviewClient.
        if(viewClient instanceof MultiWebviewClient) {
            multiWebViewClient = (MultiWebviewClient) viewClient;
        }

        return multiWebViewClient;
    }

	/**
	 * Web View network reachable 상태 토글
	 */
	private static synchronized void toggleNetworkAvailable() {
		networkAvailable = !networkAvailable;
	}

	@Override
	public void setNetworkAvailable(boolean b){
		// Each call flips the shared flag whatever is passed: starting from true, the first call
		// sets false and the second sets true again.
		toggleNetworkAvailable();
		super.setNetworkAvailable(networkAvailable);
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		// Any client passed here must be a SystemWebViewClient, or the cast throws before the
		// client is installed.
		viewClient = (SystemWebViewClient) client;
		super.setWebViewClient(client);
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		super.setWebChromeClient(client);
	}

	public final SystemWebViewClient getSystemWebViewClient() {
		return viewClient;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The same pattern as onKeyDown: a true result from the handler lets the event dispatch
		// normally, and a false result consumes it.
		if(MXPApplication.getNativePluginHandler(super.getContext()).dispatchKeyEvent((MXPBaseActivity) super.getContext(), event)) {
            return super.dispatchKeyEvent(event);
        } else {
            return true;
        }
	}

	@Override
	public WebViewClient getWebViewClient() {
		// Returns the client stored by setWebViewClient, which is null until that method runs.
		return viewClient;
	}

}
