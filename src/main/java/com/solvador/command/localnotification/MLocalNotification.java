/*
 * Schedules, cancels and delivers local notifications through AlarmManager, keeping one JSON
 * record per caller id in LocalNotificationStore. scheduleNotification cancels any earlier alarm
 * for the id, saves the new record and sets a one-shot RTC alarm. That alarm's broadcast
 * PendingIntent carries the display fields and uses a time-derived alarmId as its request code.
 * When the broadcast fires, onLocalNotificationReceive posts the notification, which opens the
 * launcher activity. onLocalNotificationNotify then turns that intent's extras into a JavaScript
 * event. onApplicationCreate re-arms every stored record, moving past repeating alarms forward.
 * The store field must be set through the activity constructor or setContext before any of these
 * calls.
 */
package com.solvador.command.localnotification;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.solvador.api.MxpActivity;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPNotificationChannel;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.localnotification.exception.NotExistLocalNotification;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.localnotification.MXPLocalNotificationPlugin;
import com.solvador.report.MXPReportHandler;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class MLocalNotification extends MXPLocalNotificationPlugin {
	/**
	 * Used as the log tag and inside the wake-lock tag.
	 */
	private final String TAG = "MLocalNotification";

	/**
	 * Enum constant names are used, through name(), as JSON keys in stored records and as Intent
	 * extra names. Renaming a constant changes the record format and the extras read back later.
	 */
	private enum payloadKey {
		alertBody, badge, sound, image;
	}

	private enum imageKey {
		android, ios;
	}

	private enum lnKey {
		date, payload, userdata, interval, id;
	}

	private enum utilKey {
		intervalType, alarmId;
	}

	private enum userDataKey {
		userdata;
	}

	/**
	 * Set by the one-argument constructor or by setContext; it stays null after the no-argument
	 * constructor until setContext runs.
	 */
	LocalNotificationStore store;

	/**
	 * Only the one-argument constructor sets this. scheduleNotification and cancelNotification get
	 * system services from it, so they need an instance built that way.
	 */
	private MxpActivity activity = null;
	/**
	 * Static, so the choice applies to every instance. When true, each posted notification gets
	 * its own id. When false, all of them share 12345, and each new one replaces the previous one.
	 */
	private static boolean useTimeNotificationId = true;

	public MLocalNotification() {
	}

	public MLocalNotification(MxpActivity activity) {
		this.activity = activity;
		store = LocalNotificationStore.getInstance(activity);
	}

	private static synchronized void setUseTimeNotificationId(boolean value) {
		useTimeNotificationId = value;
	}

	@Override
	public final void setContext(Context context) {
		// The store is resolved before delegating, so the instance is usable by the time the
		// superclass finishes setup.
		this.store = LocalNotificationStore.getInstance(context);
		super.setContext(context);
	}

	/**
	 * Takes alarmMillis as wall-clock epoch milliseconds. Returns false, without arming an alarm,
	 * when the record cannot be saved. By then any earlier alarm for the same id has already been
	 * cancelled.
	 */
	public final synchronized boolean scheduleNotification(long alarmMillis,
														   JSONObject payload, JSONObject userData, int interval, String id)
			throws JSONException {
		if (userData == null) userData = new JSONObject();
		String alertBody = LocalNotificationUtil.getStringOrNull(payload, payloadKey.alertBody.name());

		String sound = LocalNotificationUtil.getStringOrNull(payload, payloadKey.sound.name());
		// payload.image is optional: {android: "icon.png", ios: ...}
		String image = LocalNotificationUtil.getStringOrNull(LocalNotificationUtil.getJsonObjectOrNull(payload, payloadKey.image.name()),
				imageKey.android.name());

		// Keeps the low 32 bits of the clock, which may be negative. For example, 1700000000000 ms
		// becomes -807049216. It is the PendingIntent request code and is stored in the record, so
		// cancelNotification can rebuild a matching PendingIntent later.
		int alarmId = (int)System.currentTimeMillis();

		JSONObject p = new JSONObject();
		p.put(lnKey.date.name(), alarmMillis);
		p.put(lnKey.payload.name(), payload);
		p.put(lnKey.userdata.name(), userData);
		p.put(lnKey.interval.name(), interval);
		p.put(lnKey.id.name(), id);
		p.put(utilKey.alarmId.name(), alarmId);

		// The old alarm must be cancelled before the record is overwritten, because the stored
		// alarmId is the only way to find its PendingIntent. When no record exists yet, the
		// exception is only logged.
		try {
			cancelNotification(id);
		} catch (NotExistLocalNotification e) {
			LogUtil.log(TAG, e);
		}

		boolean saved = store.putData(id, p.toString());
		if (saved == false)
			return false;
		AlarmManager am = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(activity, LocalNotificationReceiver.class);
		intent.putExtra(payloadKey.alertBody.name(), alertBody);
		intent.putExtra(payloadKey.sound.name(), sound);
		intent.putExtra(payloadKey.image.name(), image);
		// userData is never null here, because a null argument was replaced with an empty object
		// above.
		intent.putExtra(userDataKey.userdata.name(), userData.toString());
		intent.putExtra(utilKey.intervalType.name(), interval);
		intent.putExtra(utilKey.alarmId.name(), alarmId);
		intent.putExtra(lnKey.id.name(), id);

		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras. From
		// Android 12 on, a mutability flag must be given explicitly, so FLAG_MUTABLE is added.
		int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentFlag = pendingIntentFlag | PendingIntent.FLAG_MUTABLE;
		}
		PendingIntent pintent = PendingIntent.getBroadcast(activity,
				alarmId, intent, pendingIntentFlag);

		// RTC fires at the wall-clock time without waking the device, and set arms a single alarm.
		// interval only travels to the receiver as the intervalType extra.
		am.set(AlarmManager.RTC, alarmMillis, pintent);
		return saved;
	}

	/**
	 * Re-arms a stored record from onApplicationCreate, using the Application context and the
	 * record's existing alarmId. Unlike scheduleNotification, it sets the alarm before saving and
	 * cancels nothing first. The same receiver and request code give the same PendingIntent, and
	 * AlarmManager replaces an alarm already set for it.
	 */
	private boolean scheduleAlarm(long triggerTime, JSONObject payload,
								  JSONObject userData, int interval, String id, int alarmId,
								  Application application) throws JSONException {
		if (userData == null) userData = new JSONObject();

		String alertBody = LocalNotificationUtil.getStringOrNull(payload, payloadKey.alertBody.name());

		String sound = LocalNotificationUtil.getStringOrNull(payload, payloadKey.sound.name());
		// payload.image is optional: {android: "icon.png", ios: ...}
		String image = LocalNotificationUtil.getStringOrNull(LocalNotificationUtil.getJsonObjectOrNull(payload, payloadKey.image.name()),
				imageKey.android.name());

		AlarmManager am = (AlarmManager) application
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(application, LocalNotificationReceiver.class);
		intent.putExtra(payloadKey.alertBody.name(), alertBody);
		intent.putExtra(payloadKey.sound.name(), sound);
		intent.putExtra(payloadKey.image.name(), image);
		intent.putExtra(userDataKey.userdata.name(), userData.toString());
		intent.putExtra(utilKey.intervalType.name(), interval);
		intent.putExtra(utilKey.alarmId.name(), alarmId);
		intent.putExtra(lnKey.id.name(), id);

		int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentFlag = pendingIntentFlag | PendingIntent.FLAG_MUTABLE;
		}
		PendingIntent pintent = PendingIntent.getBroadcast(
				application, alarmId, intent,
				pendingIntentFlag);

		am.set(AlarmManager.RTC, triggerTime, pintent);

		JSONObject p = new JSONObject();
		p.put(lnKey.date.name(), triggerTime);
		p.put(lnKey.payload.name(), payload);
		p.put(lnKey.userdata.name(), userData);
		p.put(lnKey.interval.name(), interval);
		p.put(lnKey.id.name(), id);
		p.put(utilKey.alarmId.name(), alarmId);
		// The record is rewritten with the adjusted trigger time, so the next app start works from
		// the new date.
		return store.putData(id, p.toString());
	}

	/**
	 * Only the receiver component and request code have to match for the PendingIntent to be
	 * found, because extras take no part in PendingIntent matching. Throws
	 * NotExistLocalNotification when there is no record, when the record lacks alarmId, or when it
	 * is not valid JSON. Returns the result of removing the record.
	 */
	public final boolean cancelNotification(String id)
			throws NotExistLocalNotification {
		String val = store.getData(id);
		if (val == null)
			throw new NotExistLocalNotification("\ud30c\ub77c\uba54\ud130\uac00 \uc774\uc0c1\ud568.");
		try {
			JSONObject jsonVal = new JSONObject(val);
			if (!jsonVal.has(utilKey.alarmId.name()))
				throw new NotExistLocalNotification("\ud30c\ub77c\uba54\ud130\uac00 \uc774\uc0c1\ud568.");
			int alarmId = jsonVal.getInt(utilKey.alarmId.name());

			AlarmManager am = (AlarmManager) activity
					.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(activity, LocalNotificationReceiver.class);

			int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntentFlag = pendingIntentFlag | PendingIntent.FLAG_MUTABLE;
			}
			PendingIntent pIntent = PendingIntent.getBroadcast(activity,
					alarmId, intent, pendingIntentFlag);
			// am.cancel removes the scheduled alarm, and pIntent.cancel also invalidates the
			// PendingIntent token itself.
			am.cancel(pIntent);
			pIntent.cancel();
			return store.removeData(id);
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
			throw new NotExistLocalNotification("\ud30c\ub77c\uba54\ud130\uac00 \uc774\uc0c1\ud568.");
		}
	}

	/**
	 * Returns null for an unknown id. Throws JSONException when the stored text is not valid JSON.
	 */
	public final JSONObject getNotification(String id) throws JSONException {
		String val = store.getData(id);
		if (val == null)
			return null;
		return new JSONObject(val);
	}

	public final JSONArray getAllNotifications() throws JSONException {
		JSONArray result = new JSONArray();
		Map<String, ?> map = store.getAll();
		// One unparsable record throws from getNotification and aborts the whole listing.
		if (map != null)
			for (String key : map.keySet())
				result.put(this.getNotification(key));
		return result;
	}

	/**
	 * Most services come from the inherited context field; receiverContext is used only for
	 * PowerManager. Any exception is reported and logged, and the superclass handler still runs
	 * afterwards.
	 */
	@Override
	public final boolean onLocalNotificationReceive(Context receiverContext,
													Intent receiverIntent) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// notifyId is also the request code of the content PendingIntent. With the fixed 12345,
		// each new notification also overwrites the extras of the previous content intent.
		int notifyId;
		if (useTimeNotificationId) {
			notifyId = (int) System.currentTimeMillis();
		} else {
			notifyId = 12345;
		}

		try {
			PendingIntent pendingIntent = buildContentIntent(receiverIntent, notifyId);

			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			// when the app is in the foreground, deliver the notification intent right away
			List<ActivityManager.RunningAppProcessInfo> procInfos = am
					.getRunningAppProcesses();
			Boolean isForeground = false;
			// The inner break only leaves the package-name loop, which is why the outer loop
			// checks isForeground again.
			for (RunningAppProcessInfo procInfo : procInfos) {
				if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					String processName = context.getPackageName();
					for (String pkgName : procInfo.pkgList) {
						if (pkgName.equals(processName)) {
							isForeground = true;
							break;
						}
					}
					if (isForeground == true) {
						break;
					}
				}
			}

			if (isForeground == true) {
				// In the foreground, the launcher activity is started at once; the notification is
				// still posted below.
				pendingIntent.send();
			}

			if (MxpBaseProperties.forceWakeScreenOnLocalNotification == true) {
				PowerManager powerManager = (PowerManager) receiverContext
						.getSystemService(Context.POWER_SERVICE);
				// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. ON_AFTER_RELEASE
				// keeps it lit briefly after release.
				WakeLock wakeLock = powerManager.newWakeLock(
						PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
						"DMS:" + TAG);
				final long WAKELOCK_TIMEOUT = 10000;
				// A timed acquire releases itself after 10 seconds, so no explicit release is
				// needed.
				wakeLock.acquire(WAKELOCK_TIMEOUT);
			}

			String contentTitle = context.getPackageManager()
					.getApplicationLabel(context.getApplicationInfo()).toString();

			String alertBody = receiverIntent.getStringExtra(payloadKey.alertBody.name());
			String sound = receiverIntent.getStringExtra(payloadKey.sound.name());
			String image = receiverIntent.getStringExtra(payloadKey.image.name());
			String packageName = context.getPackageName();

			// This is the default small icon. getIdentifier returns 0 when no such drawable
			// exists.
			String imageName = "material_push_icon";

			int resId = context.getResources().getIdentifier(imageName, "drawable", packageName);

			// Resource names have no file extension, so the text after the last dot is dropped.
			// For example, "icon.png" becomes "icon" and "a.b.png" becomes "a.b". The default icon
			// is replaced only when the lookup finds a resource.
			if (image != null && image.length() > 0) {
				if (image.contains(".")) {
					image = image.substring(0, image.lastIndexOf('.'));
				}
				int imageResId = context.getResources().getIdentifier(image, "drawable", packageName);
				if (imageResId > 0) {
					resId = imageResId;
				}
			}

			Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// The same extension stripping applies to sounds, looked up in raw. A found resource
			// becomes an android.resource URI built from its numeric id; otherwise the default
			// notification tone is kept.
			if (sound != null && sound.length() > 0) {
				if (sound.contains(".")) {
					sound = sound.substring(0, sound.lastIndexOf('.'));
				}
				int soundResId = context.getResources().getIdentifier(sound, "raw", packageName);
				if (soundResId > 0) {
					ringtone = Uri.parse("android.resource://" + packageName + "/" + soundResId);
				}
			}

			Notification.Builder builder = null;

			// The ringtone and default vibration are applied only in this pre-Oreo branch. From
			// Oreo on, sound and vibration come from the notification channel's settings.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				builder = new Notification.Builder(context).setSmallIcon(resId)
						.setTicker(contentTitle).setWhen(System.currentTimeMillis())
						.setContentTitle(contentTitle).setContentText(alertBody)
						.setDefaults(Notification.DEFAULT_VIBRATE).setContentIntent(pendingIntent)
						.setSound(ringtone);
			} else {
				MXPNotificationChannel niChannel = new MXPNotificationChannel(context.getApplicationContext());
				NotificationChannel ch = niChannel.createChannel();
				// From Oreo on, the builder requires a channel id, here taken from the channel
				// that MXPNotificationChannel returns.
				builder = new Notification.Builder(context, ch.getId()).setSmallIcon(resId)
						.setTicker(contentTitle).setWhen(System.currentTimeMillis())
						.setContentTitle(contentTitle).setContentText(alertBody)
						.setContentIntent(pendingIntent);
			}

			builder.setShowWhen(true);

			notificationManager.notify(notifyId, builder == null ? null : builder.build());
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e.getMessage());
		}

		return super.onLocalNotificationReceive(receiverContext, receiverIntent);
	}

	/**
	 * Resolves the launcher activity's class by reflection and falls back to Notification.class
	 * when that class cannot be loaded. It copies every alarm extra and adds localNotificationId
	 * and isLocalNotification, which onLocalNotificationNotify filters out again. nId serves as
	 * the request code, so distinct ids give distinct PendingIntents.
	 */
	private PendingIntent buildContentIntent(Intent receiverIntent, int nId) {

		PackageManager pm = context.getPackageManager();
		Intent launcherIntent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());

		Class<?> mainActivityClass = null;
		try {
			mainActivityClass = Class.forName(launcherIntent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			LogUtil.log(TAG, e);
		}

		if (mainActivityClass == null) {
			mainActivityClass = Notification.class;
		}

		Intent i = new Intent(context, mainActivityClass);
		i.putExtras(receiverIntent.getExtras());
		// SINGLE_TOP hands the intent to an existing top instance of the activity instead of
		// creating another one.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.putExtra("localNotificationId", nId);
		i.putExtra("isLocalNotification", true);

		int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentFlag = pendingIntentFlag | PendingIntent.FLAG_MUTABLE;
		}
		return PendingIntent.getActivity(context, nId, i, pendingIntentFlag);
	}

	/**
	 * Turns the opening intent's extras into JSON and fires a 'localnotification' JavaScript
	 * event. org.json drops keys whose value is null. For example, extras alertBody "Hi", id "a1",
	 * a null sound and userdata "{\"k\":1}" give {"alertBody":"Hi","id":"a1","userdata":{"k":1}}.
	 */
	@Override
	public final boolean onLocalNotificationNotify(MXPBaseActivity activity,
												   Intent receivedIntent) {

		LogUtil.log("alarm", "MLocal Notification - onLocalNotificationNotify call");

		JSONObject json = new JSONObject();
		for (String key : receivedIntent.getExtras().keySet()) {
			if (key.equals("localNotificationId")
					|| key.equals("isLocalNotification")
					|| key.equals("isNewIntent")
					|| key.equals("android.intent.extra.ALARM_COUNT")
					|| key.equals("loadUrlTimeoutValue"))
				continue;
			// alarmId and intervalType are internal scheduling values, so they are left out of the
			// event.
			if (key.equals(utilKey.alarmId.name())
					|| key.equals(utilKey.intervalType.name()))
				continue;
			try {
				if (key.equals("userdata")) {
					// userdata was sent as a string extra and is parsed back into an object here.
					// If parsing fails, the error is logged, the key is dropped and the loop goes
					// on.
					JSONObject userdata = new JSONObject((String) receivedIntent
							.getExtras().get(key));
					json.put("userdata", userdata);
					continue;
				}
				json.put(key, receivedIntent.getExtras().get(key));
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
			}
		}

		String params = json.toString();
		LogUtil.log(TAG, "localNotificationCallBack(" + params + ")");

		// JSON text is a valid JavaScript object literal, so it is inserted directly as the event
		// argument.
		activity.sendJavascript("Mxp.fireMessageEvent('localnotification', "
				+ params + ", false);");

		return super.onLocalNotificationNotify(activity, receivedIntent);
	}

	/**
	 * At app start every stored notification is scheduled again from its saved record. payload and
	 * userdata may be absent; a record missing another key ends the loop through the JSONException
	 * handler, and the remaining records are skipped.
	 */
	@Override
	public final boolean onApplicationCreate(Application application) {

		try {
			JSONArray val = this.getAllNotifications();
			if (val.length() > 0) {
				long alarmMillis;
				for (int i = 0; i < val.length(); i++) {

					JSONObject jval = val.getJSONObject(i);

					int interval = jval.getInt(lnKey.interval.name());
					alarmMillis = jval.getLong(lnKey.date.name());
					JSONObject mPayload = jval.optJSONObject(lnKey.payload
							.name());
					JSONObject mUserData = jval.optJSONObject(lnKey.userdata
							.name());
					String id = jval.getString(lnKey.id.name());
					int alarmId = jval.getInt(utilKey.alarmId.name());
					// Interval codes step the date forward: 1 by a minute, 2 by an hour, 3 by a
					// day, 4 by a week, 5 by a month, 6 by a year, and 100 by ten seconds. Any
					// other code leaves the past time as it is, and AlarmManager fires a past
					// trigger immediately.
					if (System.currentTimeMillis() > alarmMillis) {
						// move a past repeating alarm forward by its interval until it lies in the future
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(alarmMillis);
						switch (interval) {
							case 1:
								// now is read once, and the loop steps until the date is no longer
								// before it. For example, with interval 3, yesterday 09:00 and now
								// today 10:00, two steps reach tomorrow 09:00. Lenient Calendar
								// carries overflow, so day 31 plus 1 rolls into the next month.
								for (long now = System.currentTimeMillis(); calendar.getTimeInMillis() < now;) {
									calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 1);
								}
								break;
							case 2:
								for (long now = System.currentTimeMillis(); calendar.getTimeInMillis() < now;) {
									calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) + 1);
								}
								break;
							case 3:
								for (long now = System.currentTimeMillis(); calendar.getTimeInMillis() < now;) {
									calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
								}
								break;
							case 4:
								for (long now = System.currentTimeMillis(); calendar.getTimeInMillis() < now;) {
									calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 7);
								}
								break;
							case 5:
								for (long now = System.currentTimeMillis(); calendar.getTimeInMillis() < now;) {
									calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
								}
								break;
							case 6:
								for (long now = System.currentTimeMillis(); calendar.getTimeInMillis() < now;) {
									calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
								}
								break;
							case 100:
								for (long now = System.currentTimeMillis(); calendar.getTimeInMillis() < now;) {
									calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + 10);
								}
								break;
						}
						alarmMillis = calendar.getTimeInMillis();
						this.scheduleAlarm(alarmMillis, mPayload, mUserData, interval, id, alarmId,
								application);
					} else {
						this.scheduleAlarm(alarmMillis, mPayload, mUserData, interval, id, alarmId,
								application);
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.log(TAG, e);
		}
		return super.onApplicationCreate(application);
	}

	/**
	 * Changes the static flag for every instance and always returns true.
	 */
	public final synchronized boolean enableTimeNotificationId(boolean bool){
		setUseTimeNotificationId(bool);
		return true;
	}
}
