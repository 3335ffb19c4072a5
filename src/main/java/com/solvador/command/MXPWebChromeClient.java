/*
 * Routes JavaScript alert, confirm and prompt dialogs from the WebView through the application's
 * native plugin handler, looked up with the hosting activity. The activity is taken from the
 * engine when the client is constructed.
 */
package com.solvador.command;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.solvador.MXPApplication;
import com.solvador.api.MXPSystemWebViewEngine;

import org.apache.cordova.engine.SystemWebChromeClient;

final public class MXPWebChromeClient extends SystemWebChromeClient {
	
	private MXPBaseActivity activity;

	public MXPWebChromeClient(MXPSystemWebViewEngine parentEngine) {
		super(parentEngine);
		if (parentEngine instanceof MXPSystemWebViewEngine) {
			// Cast to MXPBaseActivity because the plugin handler methods take that type.
			activity =  (MXPBaseActivity) parentEngine.getMxpActivity();
		}
	}
    
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // A true result from the handler makes this return false, so WebView shows its default
        // dialog. A false result makes it return true, which means the dialog is already handled.
        return !MXPApplication.getNativePluginHandler(activity).onAlertExecute(activity, view, url, message, result);
    }
 
    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return !MXPApplication.getNativePluginHandler(activity).onConfirmExecute(activity, view, url, message, result);
    }
 
    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // A true result lets Cordova's prompt handling run. A false result consumes the prompt.
        if(MXPApplication.getNativePluginHandler(activity).onPromptExecute(activity, view, url, message, defaultValue, result)){
             return super.onJsPrompt(view, url, message, defaultValue, result);
        }else{
            return true;
        }
    }
}
