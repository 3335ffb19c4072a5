package com.solvador.command.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Looks for signs of a rooted device: a test-keys build, an su binary, or a root manager app.
 */
public final class RootChecker {

    private static final String[] suDirs = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/",
            "/vendor/bin/", "/su/bin/", "/data/local/", "/data/local/bin/", "/data/local/xbin/"};
    private static final String[] rootPackages = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.kingroot.kinguser"};

    private final Context context;
    private String hackReason = null;

    public RootChecker(Context context) {
        this.context = context;
    }

    /**
     * Runs the checks in turn; the first sign found becomes the hack reason.
     */
    public boolean isRooted() {
        hackReason = null;
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            hackReason = "Build is signed with test-keys";
        }
        String path = System.getenv("PATH");
        String[] dirs = path == null ? suDirs : (String.join(":", suDirs) + ":" + path).split(":");
        for (int i = 0; hackReason == null && i < dirs.length; i++) {
            File su = new File(dirs[i], "su");
            if (su.exists()) {
                hackReason = "su binary found: " + su.getPath();
            }
        }
        PackageManager pm = context.getPackageManager();
        for (int i = 0; hackReason == null && i < rootPackages.length; i++) {
            try {
                pm.getPackageInfo(rootPackages[i], 0);
                hackReason = "Root management app installed: " + rootPackages[i];
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return hackReason != null;
    }

    /**
     * The sign found by the last isRooted, or null.
     */
    public String getHackReason() {
        return hackReason;
    }
}
