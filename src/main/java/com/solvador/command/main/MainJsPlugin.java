/*
 * Handles JavaScript dialogs raised by the web view. Alerts and confirms are only logged and then
 * allowed while the activity is not finishing. Prompts whose default value starts with
 * "window.MXPAndroidLoadModule.get" act as a channel: the plugin answers them through
 * result.confirm with engine script text, a value read by the delegator, or an empty string.
 * Bridge calls are passed through with true.
 */
package com.solvador.command.main;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPViewDelegator;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.webview.MXPHybridEnginePlugin;
import com.solvador.util.MxpJavascript;

public final class MainJsPlugin extends MXPHybridEnginePlugin {

    private final String jsTag = "MXPMainJSPlugin";

    @Override
    public final boolean onAlertExecute(MXPBaseActivity context, WebView view, String url, String message, JsResult result) {
        LogUtil.log(jsTag, "onJsAlert(),  url = " + url + "  ,message = " + message);
        // Returns false once the activity is finishing; otherwise true.
        return !context.isFinishing();
    }

    @Override
    public final boolean onConfirmExecute(MXPBaseActivity context, WebView view, String url, String message, JsResult result) {
        LogUtil.log(jsTag, "onJsConfirm(),  url = " + url + "  ,message = " + message);
        return !context.isFinishing();
    }

    @Override
    public final boolean onPromptExecute(MXPBaseActivity context, WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        String prefix = "window.MXPAndroidLoadModule.get";
        String engineScript = "getEngineJavaScript()";
        String decryptedScript = "getDecryptedJavaScript()";
        
        // The checks run in order, and each branch needs the prefix. For example,
        // "window.MXPAndroidLoadModule.getEngineJavaScript()" takes this first branch.
        // defaultValue must be non-null, because startsWith is called on it.
        if (defaultValue.startsWith(prefix) && defaultValue.indexOf(engineScript) != -1) {
            MxpJavascript javascript = MxpJavascript.getInstance(context);
            result.confirm(javascript.getEngineJavaScript());
            return false;
        } else if (defaultValue.startsWith(prefix) && defaultValue.indexOf(decryptedScript) != -1) {
            MXPViewDelegator delegator = (MXPViewDelegator)context.getMxpBaseDelegator();
            // The page's url and prompt message are handed to the delegator, and its result is
            // returned to the page as the prompt's answer.
            String content = delegator.readValue(url, message);
            result.confirm(content);
            return false;
        } else if (defaultValue.startsWith(prefix)) {
            // Any other getter under the prefix is answered with an empty string, so the prompt
            // still completes.
            result.confirm("");
            return false;
        }
        // Prompts outside the prefix return true and are left to the default handling.
        return true;
    }

    @Override
    public final boolean onBridgeExecute(MXPBaseActivity context, WebView view, String url, String message, String defaultValue, String handlerName) {
        return true;
    }
}
