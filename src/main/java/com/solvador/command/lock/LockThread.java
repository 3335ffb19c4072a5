/*
 * Launches the lock screen from a background thread when lock mode is on, no lock screen is
 * showing and a positive timeout is stored. The screen class comes from the stored name and falls
 * back to LockManager when that name is empty or cannot be loaded. It raises LockState.lockShowing
 * before starting the activity with request code 909191, the same code LockPlugin uses for its
 * lock screen.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

public class LockThread {

    private final String PROJECT_NAME = "LockThread";
    MxpActivity mxp;
    private SharedPreferences pref;

    public LockThread(MxpActivity activity) {
        this.mxp = activity;
        this.pref = PreferenceManager.getDefaultSharedPreferences(mxp);
    }

    public void startLockScreenThread() {
        new Thread(new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                LogUtil.log(PROJECT_NAME, "Lock Thread call");
                LogUtil.log(PROJECT_NAME,
                        "mxp_lock_mode = " + pref.getBoolean("mxp_lock_mode", false));
                LogUtil.log(PROJECT_NAME, "LockHandler.isLock = " + LockState.lockShowing);
                LogUtil.log(PROJECT_NAME, "timeout  = " + pref.getInt("mxp_lock_timeout", 0));

                // All three conditions must hold; with the default timeout of 0, nothing is
                // launched.
                if (pref.getBoolean("mxp_lock_mode", false) && !LockState.lockShowing && pref.getInt("mxp_lock_timeout", 0) > 0) {

                    Class<? extends Activity> lockScreenClass = LockManager.class;
                    String lockScreenClassName = pref.getString("mxp_lock_screen_class_name", "");
                    if (!"".equals(lockScreenClassName)) {
                        try {
                            // The cast is unchecked because of generic erasure, so a loaded class
                            // that is not an Activity is not caught here.
                            lockScreenClass = (Class<? extends Activity>) Class.forName(lockScreenClassName);
                        } catch (ClassNotFoundException e) {
                            MXPReportHandler.getInstance().reportException(e);
                            LogUtil.log(PROJECT_NAME, "class cast exception : " + e.getMessage());
                        }
                    }

                    // On ClassNotFoundException the name is only reported and logged, and
                    // LockManager is launched instead.
                    Intent intent = new Intent(mxp, lockScreenClass);
                    intent.putExtra("type", 0);
                    LockState.setLockShowing(true);
                    mxp.startActivityForResult(intent, 909191);
                }

            }
        }).start();
    }

}
