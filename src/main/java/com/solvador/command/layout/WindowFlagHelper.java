/*
 * Keeps process-wide full-screen and status-bar preferences in static fields and turns them into
 * window flags on the activity given to the constructor. Callers set one or both preferences, then
 * call applyWindowFlags, which posts the flag changes to the UI thread. The runnable reads the
 * static values when it runs, so the settings current at that moment win.
 */
package com.solvador.command.layout;

import android.app.Activity;
import android.view.WindowManager;

import com.solvador.api.MxpActivity;

public final class WindowFlagHelper{
    Activity activity;
    public WindowFlagHelper(MxpActivity activity) {
        this.activity = activity;
    }

    static private boolean fullScreen;
    static private boolean statusBarHidden;
    public static synchronized void setFullScreen(boolean value){
        fullScreen = value;
    }
    public static synchronized void setStatusBarHidden(boolean value){
        statusBarHidden = value;
    }
    public void applyWindowFlags(){
        if(this.activity == null)
            return;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fullScreen) {
                    // statusBarHidden is consulted only in full-screen mode; with full screen off
                    // it has no effect.
                    if (statusBarHidden) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                    else{
                        // Content is laid out across the whole screen, including under the status
                        // bar, while FORCE_NOT_FULLSCREEN keeps the bar shown.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }
        });
    }
}
