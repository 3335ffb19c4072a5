package com.solvador.nativeapi.localnotification;

import android.content.Context;
import android.content.Intent;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.app.MXPAppContextPlugin;

/**
 * Base of the local-notification listeners. It is also a lifecycle listener, so it can re-arm its
 * alarms in onApplicationCreate. Both hooks return true.
 */
public abstract class MXPLocalNotificationPlugin extends MXPAppContextPlugin {

	/** An alarm of a local notification has reached the receiver. */
	public boolean onLocalNotificationReceive(Context context, Intent intent) {
		// Returning false stops the local-notification plugins after this one.
		return true;
	}

	/** The activity was opened from a local notification. */
	public boolean onLocalNotificationNotify(MXPBaseActivity activity, Intent intent) {
		// Returning false stops the local-notification plugins after this one.
		return true;
	}
}
