/*
 * Runs the host activity's lifecycle hooks. On creation it sets up the window, wires the view
 * delegator to the root layout and loads the splash, update patch and page. Going to the
 * background or foreground stops or restarts cookie sync and, when the page is visible, sends the
 * current intent to the web view. New intents and activity results are recorded on the activity.
 * The logger is set up and shut down only for the main activity.
 */
package com.solvador.command.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.MXPViewDelegator;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.log.MxpLogger;
import com.solvador.nativeapi.app.MXPAppContextPlugin;
import com.solvador.util.ScreenCaptureUtil;
import com.solvador.util.UtilityUtil;

public final class MainAppPlugin extends MXPAppContextPlugin {

    @Override
    public final boolean onAppCreate(MXPBaseActivity context, Bundle savedInstanceState) {
        UtilityUtil.setKeepScreenOn(context);
        ScreenCaptureUtil.setScreenCapturable(context);
        context.prepareR2();
        
        // The cast expects the activity's delegator to be an MXPViewDelegator; any other subclass
        // throws ClassCastException here.
        MXPViewDelegator delegator = (MXPViewDelegator)context.getMxpBaseDelegator();
        // The delegator gets the saved state and root layout before init(), the splash, the patch
        // and the page load run on the activity.
        delegator.onCreate(savedInstanceState);
        delegator.setRootLayout(context.getRootLayout());
        context.init();
        context.loadSplashImage();
        context.initUpdatePatch();
        context.loadMXPPage();
        
        // Only the main activity sets up the shared logger, and onAppDestroy applies the same
        // check before shutting it down.
        if (delegator.isMainActivty()) {
            MxpLogger logger = MxpLogger.getInstance();
            // Uses the plugin's own context field, not the activity passed in.
            logger.init(this.context);
        }

        // Returns false only when the launching intent carries the "webDialogCall" extra; a null
        // intent yields true.
        return context.getIntent() == null || !context.getIntent().hasExtra("webDialogCall");
    }

    @Override
    public final boolean onAppDestroy(MXPBaseActivity context) {
        MxpBaseDelegator delegator = context.getMxpBaseDelegator();
        if (delegator.isMainActivty()) {
            MxpLogger logger = MxpLogger.getInstance();
            logger.onDestroy();
        }

       // Runs for every activity, main or not, after the logger has been shut down.
       delegator.onAppDestroy();
       return context.getIntent() == null || !context.getIntent().hasExtra("webDialogCall");
    }

    @Override
    public final boolean onAppBackground(MXPBaseActivity context) {
        // Cookie sync is stopped and started through static calls, so it is not tied to a single
        // activity.
        MXPViewDelegator.stopCookieSync();
        return true;
    }

    @Override
    public final boolean onAppForeground(MXPBaseActivity context) {
        MXPViewDelegator delegator = (MXPViewDelegator)context.getMxpBaseDelegator();
        delegator.onAppForeground();
        MXPViewDelegator.startCookieSync();
        
        if (context != null && context.getAppView() != null) {
            if (context.getRootLayout() != null && context.getRootLayout().getVisibility() == View.VISIBLE) {
                // The intent is forwarded only while a web view exists and the root layout is
                // visible.
                AppIntentHelper.sendIntentToWebView(context, context.getAppView());
            }
        }
        return true;
    }

    @Override
    public final boolean onAppIntent(MXPBaseActivity context, Intent intent) {
        MXPViewDelegator delegator = (MXPViewDelegator)context.getMxpBaseDelegator();
        delegator.onNewIntent(intent);
        return true;
    }
    
    @Override
    public final boolean onActivityResult(MXPBaseActivity context, int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 88990011) {
                context.setIntent(intent);
            }
        } else {
            if (requestCode == 88990011) {
                Intent returnIntent;
                if (intent != null) {
                    returnIntent = intent;
                } else {
                    returnIntent = new Intent();
                    returnIntent.setData(Uri.parse("mxp_intent_onactivityresult://"));
                }
                context.setIntent(returnIntent);
            }
        }
        
        return super.onActivityResult(context, requestCode, resultCode, intent);
    }
}
