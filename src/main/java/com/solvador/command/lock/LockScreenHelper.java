/*
 * Runs a repeating timer that starts a LockThread for the current activity once the lock timeout
 * saved in default shared preferences has passed. A single shared instance holds the timer, its
 * task and the preferences it reads when it is first created. LockState calls cancelTimers before
 * each startTimer, so the earlier timer is stopped before a new one is made.
 */
package com.solvador.command.lock;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.solvador.api.MxpActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance for the process. It keeps the activity passed on the latest getInstance call, so a
 * recreated activity replaces the destroyed one.
 */
public final class LockScreenHelper {
    private static LockScreenHelper instance = null;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private SharedPreferences prefs = null;
    MxpActivity activity = null;

    private LockScreenHelper(MxpActivity activity) {
        this.activity = activity;
        // Preferences are read once, from the first activity, and later getInstance calls do not
        // reload them.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public static synchronized LockScreenHelper getInstance(MxpActivity activity) {
        if (instance == null) {
            instance = new LockScreenHelper(activity);
        }
        instance.activity = activity;

        return instance;
    }

    /**
     * Each field is nulled after it is cancelled, so a second call, or a call before startTimer,
     * does nothing.
     */
    public final void cancelTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public final void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public final void run() {
                // The activity field is read when the task fires, not when it is scheduled, so the
                // lock thread gets the latest activity.
                LockThread lockTh = new LockThread(activity);
                lockTh.startLockScreenThread();
            }
        };

        // The timeout is stored in seconds: 30 gives 30000 ms, so the first run is after 30 s and
        // then every 30 s. A missing key gives 0, and nothing is scheduled.
        int time = prefs.getInt("mxp_lock_timeout", 0) * 1000;
        if (time > 0) {
            timer.schedule(timerTask, time, time);
        }
    }
}
