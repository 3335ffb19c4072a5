package com.solvador.util;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenCaptureUtil {

    /**
     * No setting forbids capture, so FLAG_SECURE is cleared and screenshots stay allowed.
     */
    public static void setScreenCapturable(Activity activity) {
        // Clearing a flag that was never set changes nothing, so this may run on any activity.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
