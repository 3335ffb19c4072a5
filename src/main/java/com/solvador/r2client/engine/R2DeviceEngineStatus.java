package com.solvador.r2client.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;

import com.solvador.MXPApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shared state of the R2 live-reflect engine, which runs only in debuggable builds.
 */
public final class R2DeviceEngineStatus {
    /**
     * One file name under getFilesDir, written by setUpdateTime and deleted by
     * removeUpdateTimeFile.
     */
    private static final String updateTimeFileName = "r2UpdateTime";

    /**
     * Read once, the first time this class is used; the application is attached by then.
     */
    public static boolean isDebuggable = MXPApplication.getContext() != null
            && (MXPApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    public static boolean serverRunFlag = true;
    public static boolean dimmingOn = false;
    public static boolean isBusy = false;
    public static View targetView = null;
    /**
     * Null until setR2ClientManager runs, so callers of getR2ClientManager must check for null.
     */
    private static R2DeviceEngine r2ClientManager = null;

    /**
     * The engine does not register itself; whoever starts it (MXPBaseActivity.prepareR2) sets it
     * here.
     */
    public static void setR2ClientManager(R2DeviceEngine engine) {
        r2ClientManager = engine;
    }

    public static R2DeviceEngine getR2ClientManager() {
        return r2ClientManager;
    }

    public static void setTargetView(View view) {
        targetView = view;
    }

    public static void setDimmingOn(boolean on) {
        dimmingOn = on;
    }

    public static void setIsBusy(boolean busy) {
        isBusy = busy;
    }

    /**
     * Writes the time of the last reflect or initialize, in milliseconds, to a file in the app's
     * files folder.
     */
    public static void setUpdateTime(Context context) {
        // Without append the file is replaced each time. It holds only the decimal digits of the
        // milliseconds, with no newline.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), updateTimeFileName))) {
            out.write(String.valueOf(System.currentTimeMillis()).getBytes());
        } catch (IOException e) {
            // A failed write is only printed, and the caller is not told.
            e.printStackTrace();
        }
    }

    public static void removeUpdateTimeFile(Context context) {
        // The result of delete is ignored, so a missing file is no error.
        new File(context.getFilesDir(), updateTimeFileName).delete();
    }
}
