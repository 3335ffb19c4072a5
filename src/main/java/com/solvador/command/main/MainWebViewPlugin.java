/*
 * Reacts to web view events for the hybrid page. When a view is created, the delegator is
 * initialised for it. Page start and finish drive splash removal, cookie sync, dynamic script
 * injection and forwarding the intent to the page. Load errors are skipped for direct file links;
 * otherwise the view falls back to a configured error page or to the activity's error handler.
 * Link clicks on file .apk, inner:, sms:, tel:, geo:, mailto: or configured external schemes are
 * turned into activity launches or internal loads instead of normal navigation.
 */
package com.solvador.command.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.MXPViewDelegator;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.webview.MXPWebViewPlugin;
import com.solvador.report.MXPReportHandler;

import java.io.File;

public final class MainWebViewPlugin extends MXPWebViewPlugin {

    private final String webViewTag = "MXPMainWebViewPlugin";

    @Override
    public final boolean onWebViewCreate(MXPBaseActivity context, WebView[] view, WebViewClient[] client, WebChromeClient[] chrome)  {
        MXPViewDelegator delegator = (MXPViewDelegator)context.getMxpBaseDelegator();
        
        // Each delegator.init() call runs while its own view is set as the current app view.
        for (int index = 0; index < view.length; index++) {
            context.setCurrentAppView((MXPWebView)view[index]);
            delegator.init();
        }

        return true;
    }

    @Override
    public final boolean onPageLoadingStart(MXPBaseActivity context, WebView view, String url, Bitmap favicon) {
        LogUtil.log(webViewTag, "Engine : onPageStarted [ url = " + url + " ]");

        // The bounds are reset only when the event comes from the current app view, matched by
        // view id.
        if (context.getAppView() != null && context.getAppView().getId() == view.getId()) {
            MxpBaseDelegator delegator = context.getMxpBaseDelegator();
            delegator.setBounds(false);
        }

        // When splashEndpoint is "start" the splash is removed as the page starts loading;
        // otherwise it is removed when loading finishes.
        if ("start".equals(MxpBaseProperties.splashEndpoint)) {
            MXPViewDelegator delegator = (MXPViewDelegator)context.getMxpBaseDelegator();
            if (delegator != null) {
                delegator.removeSplashImage();
            }
        }
            
        return true;
    }

    @Override
    public final boolean onPageLoadingFinish(MXPBaseActivity context, WebView view, String url) {
        MXPViewDelegator delegator = (MXPViewDelegator)context.getMxpBaseDelegator();
        LogUtil.log(webViewTag, "Engine : onPageFinished [ url = " + url + " ]");

        // For about:blank the log properties and intent forwarding are skipped, but cookie sync,
        // dynamic script and splash handling still run.
        boolean isBlank = url.equals("about:blank");
        if (!isBlank) {
            LogUtil.setLogProperties(view);
            AppIntentHelper.sendIntentToWebView(context, view);
        }

        MXPViewDelegator.startCookieSync();
        
        delegator.executeDynamicJavaScript();

        if (!"start".equals(MxpBaseProperties.splashEndpoint)) {
            delegator.removeSplashImage();
        }

        // Points navigator.geolocation's getCurrentPosition, watchPosition and clearWatch at the
        // functions of the Cordova geolocation module, so the page must define cordova.
        view.loadUrl("javascript:var cordova_geo = cordova.require('cordova/plugin/geolocation');navigator.geolocation.getCurrentPosition = cordova_geo.getCurrentPosition;navigator.geolocation.watchPosition = cordova_geo.watchPosition;navigator.geolocation.clearWatch = cordova_geo.clearWatch;");
        return true;
    }

    @Override
    public final boolean onPageLoadingError(MXPBaseActivity context, WebView view, int errorCode, String description, String failingUrl) {

        String path = failingUrl.toLowerCase();
        String[] ext = new String[]{"pdf", "txt", "jpg", "png", "gif"};

        for (String fileExt : ext) {
            if (path.endsWith(fileExt)) {
                LogUtil.log(webViewTag, "Chrome client produced error but skip this : " + fileExt + " + file link");
                return true;
            }
        }
        
        MXPViewDelegator delegator = (MXPViewDelegator)context.getMxpBaseDelegator();
        LogUtil.log(webViewTag, "onReceivedError: Error code=" + errorCode + " Description=" + description + " URL=" + failingUrl);
        // Handle the error
        view.stopLoading();
        view.clearView();
        LogUtil.log(webViewTag, "onReceivedError: Error code=" + errorCode + " Description=" + description + " URL=" + failingUrl);
        
        MXPBaseActivity mxp = delegator.getMxpActivity();
        // errorPage is replaced by the checkPageExist result; an empty string then means no usable
        // error page.
        MxpBaseProperties.setErrorPage(mxp.getMxpBaseDelegator().checkPageExist(MxpBaseProperties.errorPage));
        
        // With no error page, versions before O load a blank HTML page that calls history.back()
        // on load, using failingUrl as its base. The activity's onReceivedError runs on every
        // version.
        if ("".equals(MxpBaseProperties.errorPage)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                final String linkErrorHtml = "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {history.back();} </script></head><body onload='javascript:loadFinish();'></body></html>";
                view.loadDataWithBaseURL(failingUrl, linkErrorHtml, "text/html", "utf-8", failingUrl);
            }
            mxp.onReceivedError(errorCode, description, failingUrl);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Before O the error page is reached through an HTML page that calls
                // location.replace on load; from O on it is loaded directly.
                String html = "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {" + "location.replace('" + MxpBaseProperties.errorPage + "')} </script></head><body onload='javascript:loadFinish();'></body></html>";
                view.loadDataWithBaseURL(failingUrl, html, "text/html", "utf-8", failingUrl);
            } else {
                view.loadUrl(MxpBaseProperties.errorPage);
            }
        }

        return true;
    }

    @Override
    public final boolean onPageLink(MXPBaseActivity context, WebView webView, String url) {
        // Local .apk links open in an installer-capable viewer, given the file through the app's
        // file provider (a file URI may not leave the app). Returning false stops the web view
        // from loading them itself.
        if (url.startsWith("file://") && url.endsWith(".apk")) {

            LogUtil.log(webViewTag, "Detected Android Package Binary : " + url);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".auth.fileprovider", new File(Uri.parse(url).getPath())), FileUtils.getMimeType(url));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (ActivityNotFoundException | IllegalArgumentException exception) {
                MXPReportHandler.getInstance().reportException(exception);
                LogUtil.log(webViewTag, "Error loading url " + url);
                LogUtil.log(webViewTag, exception);
            }
            return false;
        }

        // if it is inner page, then load with changing url for web resource path
        if (url.startsWith("inner:")) {
            // Strips the six characters of "inner:". For example, "inner:menu/home.html" gives
            // "menu/home.html", which changePagePath maps to a resource path before it is loaded.
            url = MxpBaseProperties.changePagePath(url.substring(6));
            context.loadUrl(url);
            return false;
        } else if (url.startsWith("sms:")) {
            try {
                // ACTION_SENDTO with the sms: URI opens a messaging app with the recipient filled
                // in.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                MXPReportHandler.getInstance().reportException(exception);
                LogUtil.log(webViewTag, "Error sending email " + url);
                LogUtil.log(webViewTag, exception);
            }
            return false;
        } else if (url.startsWith("tel:")) {
            try {
                // ACTION_DIAL opens the dialer with the number; it does not place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                MXPReportHandler.getInstance().reportException(exception);
                LogUtil.log(webViewTag, exception);
            }
            return false;
        } else if (url.startsWith("geo:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                MXPReportHandler.getInstance().reportException(exception);
                LogUtil.log(webViewTag, exception);
            }
            return false;
        } else if (url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                MXPReportHandler.getInstance().reportException(exception);
                LogUtil.log(webViewTag, exception);
            }
            return false;
        } else {
            // Links with a configured external scheme are opened outside the web view.
            for (String scheme : MxpBaseProperties.externalOpenSchemeList) {
                // Schemes are checked in list order, and the first prefix match wins.
                if (url.startsWith(scheme)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        MXPReportHandler.getInstance().reportException(exception);
                        LogUtil.log(webViewTag, exception);
                    }
                    return false;
                }
            }
            // Any link not matched above returns true.
            return true;
        }
    }
}
