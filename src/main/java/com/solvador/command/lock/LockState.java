/*
 * Shows a lock screen activity in response to app lifecycle events when the lock mode preference
 * is on. onAppCreate launches it at once, and onAppForeground launches it only if the time since
 * the pause time saved by onAppBackground exceeds the timeout; onAppForeground then restarts the
 * LockScreenHelper timer. The static lockShowing flag stops a second lock screen from starting
 * while one is open. That flag is cleared when the result for request code 909191 arrives or when
 * the app is destroyed.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.solvador.command.MXPBaseActivity;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.app.MXPAppContextPlugin;
import com.solvador.report.MXPReportHandler;

/**
 * LOCK 상태 변화에 따른 화면 분기 처리
 */
public final class LockState extends MXPAppContextPlugin {
	private final String tag = "LockHandler";
	/**
	 * Static, so it is shared by every instance; it is written through the synchronized setter but
	 * read directly.
	 */
	public static boolean lockShowing = false;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public LockState() {
		super();
		setLockShowing(false);
	}

	@Override
	public final boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState) {
		// The other hooks read prefs, so they need onAppCreate to have run on this instance first.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		LogUtil.log("LOCK TEST", "pref.getBoolean( 'mxp_lock_mode', false ) = " + prefs.getBoolean( "mxp_lock_mode", false ));
		LogUtil.log("LOCK TEST", "isLock = " + lockShowing);

		// At creation no timeout check is made: lock mode alone is enough to show the screen.
		if (prefs.getBoolean("mxp_lock_mode", false) && !lockShowing) {
			Intent locksIntent = new Intent(activity, LockManager.class);
			locksIntent.putExtra("type", 0);
			setLockShowing(true);
			activity.startActivityForResult(locksIntent, 909191);
		}
		return super.onAppCreate(activity, savedInstanceState);
	}

	@Override
	public final boolean onAppForeground(MXPBaseActivity activity) {
		long currentSystemTime;
		if (prefs.getBoolean("mxp_lock_mode", false) && !lockShowing) {
			// A timeout of 0 or less turns off both the elapsed-time check and the timer.
			if (prefs.getInt("mxp_lock_timeout", 0) > 0) {
				currentSystemTime = System.currentTimeMillis();
				// For example, a timeout of 60 gives 60000 ms, and a return 61000 ms after the
				// saved pause time relocks. With no saved pause time, the elapsed time is counted
				// from 0 and the lock always shows.
				if (currentSystemTime - prefs.getLong("mxp_lock_pausetime", 0L) > prefs.getInt("mxp_lock_timeout", 0) * 1000) {
					// An empty name keeps LockManager as the screen.
					String screenName = prefs.getString("mxp_lock_screen_class_name", "");
					Class<?> cls = LockManager.class;

					if (!"".equals(screenName)) {
						try {
							cls = Class.forName(screenName);
						} catch (ClassNotFoundException e) {
							MXPReportHandler.getInstance().reportException(e);
							LogUtil.log(tag, "class cast exception");
							LogUtil.log(tag, e);
						}
					}

					Intent locksIntent = new Intent(activity, cls);
					locksIntent.putExtra("type", 0);
					setLockShowing(true);
					activity.startActivityForResult(locksIntent, 909191);
				}
				// The timer is restarted whether or not the lock screen was shown.
				LockScreenHelper.getInstance(activity).cancelTimers();
				LockScreenHelper.getInstance(activity).startTimer();
			}
		}
		return super.onAppForeground(activity);
	}

	@Override
	public final boolean onAppBackground(MXPBaseActivity activity) {
		// The timer is cancelled even when lock mode is off.
		LockScreenHelper.getInstance(activity).cancelTimers();
		if (prefs.getBoolean("mxp_lock_mode", false)) {
			long currentSystemTime = System.currentTimeMillis();
			editor = prefs.edit();
			// commit writes synchronously, so the pause time is stored before the app is left in
			// the background.
			editor.putLong("mxp_lock_pausetime", currentSystemTime);
			editor.commit();
		}
		return super.onAppBackground(activity);
	}
	
	@Override
	public final boolean onAppDestroy(MXPBaseActivity activity) {
		LockScreenHelper.getInstance(activity).cancelTimers();
		// Resetting the flag lets the next onAppCreate show the lock screen again.
		setLockShowing(false);
		return super.onAppDestroy(activity);
	}

	@Override
	public final boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent intent) {
		long currentSystemTime;
		
		if (requestCode == 909191) {
			// The flag is cleared for every result code, so a later foreground event can show the
			// lock again.
			setLockShowing(false);
			
			if (resultCode == Activity.RESULT_OK) {
				currentSystemTime = System.currentTimeMillis();
				editor = prefs.edit();
				// Saving the time here resets the elapsed clock, so going to the background and
				// returning at once does not relock.
				editor.putLong("mxp_lock_pausetime", currentSystemTime);
				editor.commit();
			}  else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled lock screen closes the host activity; other result codes only clear
				// the flag.
				activity.finish();
			}
		}

		return super.onActivityResult(activity, requestCode, resultCode, intent);
	}

	public static synchronized void setLockShowing(boolean isLockShowing) {
		lockShowing = isLockShowing;
	}
}
