/*
 * Drives the BLocalNotification bridge actions against Robolectric's alarm and notification
 * shadows. Each test saves notifications through the page bridge and then checks one of four
 * things: the alarm the save scheduled, what firing that alarm shows and keeps, the message a cold
 * start from the notification hands to the page, or the re-arming done by the application's
 * onCreate. The store is a process-wide singleton shared by all tests, so the @After method
 * empties it.
 */
package com.solvador.command.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvador.AppBridge;
import com.solvador.EngineActivity;
import com.solvador.MXPApplication;
import com.solvador.command.MXPWebView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Local notifications as the page calls them: stored with an alarm to the receiver, shown when the
 * alarm fires, handed to the page when opened, and armed again at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private Application application;
	/**
	 * Shadow of the real AlarmManager, which lets the tests read the scheduled alarms and fire
	 * them by hand.
	 */
	private ShadowAlarmManager alarms;
	private LocalNotificationStore store;
	private AppBridge app;

	@Before
	public void start() throws Exception {
		application = RuntimeEnvironment.getApplication();
		// Granted up front, so requestNotificationPermission later answers t without a permission
		// prompt.
		shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		store = LocalNotificationStore.getInstance(application);
		app = AppBridge.start();
	}

	/** The store lives as long as the JVM, as for a process: each test leaves it empty. */
	@After
	public void empty() {
		for (String id : store.getAll().keySet()) {
			store.removeData(id);
		}
	}

	/**
	 * Builds the one-element argument array by string concatenation. Date and interval go in as
	 * strings, and alertBody is "hello " plus the id. userdata must be either empty or a complete
	 * member ending in a comma, such as "\"userdata\":{\"k\":\"v\"},". The raw bridge answer is
	 * returned.
	 */
	private String save(String id, long date, String interval, String userdata) throws Exception {
		return app.call("BLocalNotification", "save", "[{\"date\":\"" + date + "\",\"payload\":{\"alertBody\":\"hello " + id
				+ "\"}," + userdata + "\"interval\":\"" + interval + "\",\"id\":\"" + id + "\"}]");
	}

	@Test
	public void savesFindsAndRemovesNotifications() throws Exception {
		// One minute ahead, so the save schedules an alarm that stays pending for the checks
		// below.
		long date = System.currentTimeMillis() + 60000;
		// Callback numbers count this test's bridge calls: this save is 1, find is 2, findAll is
		// 3, and so on, so the later save of n2 takes 7 and removeAll takes 8.
		assertTrue(save("n1", date, "3", "\"userdata\":{\"k\":\"v\"},").contains("S01 BLocalNotification1 sOK"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm is set for exactly the saved date, and its PendingIntent targets
		// LocalNotificationReceiver.
		assertEquals(date, alarm.getTriggerAtMs());
		assertEquals(LocalNotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The interval went in as the string "3", but find returns it as the number 3, with
		// userdata kept as saved.
		assertTrue(app.call("BLocalNotification", "find", "[\"n1\"]").contains("\"userdata\":{\"k\":\"v\"},\"interval\":3,\"id\":\"n1\""));
		assertTrue(app.call("BLocalNotification", "findAll", "[]").contains("S01 BLocalNotification3 [{\"date\":" + date));
		assertTrue(app.call("BLocalNotification", "setLocalNotificationMulti", "[true]").contains("S01 BLocalNotification4 t"));
		assertTrue(app.call("BLocalNotification", "requestNotificationPermission", "[]").contains("S01 BLocalNotification5 t"));
		assertTrue(app.call("BLocalNotification", "remove", "[\"n1\"]").contains("S01 BLocalNotification6 sn1"));
		// Removing n1 also cancels its alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// n2 has no userdata and interval 0; its answer is not checked, and it only gives
		// removeAll something to remove.
		save("n2", date, "0", "");
		assertTrue(app.call("BLocalNotification", "removeAll", "[]").contains("S01 BLocalNotification8 t"));
		assertTrue(store.getAll().isEmpty());
	}

	@Test
	public void answersUnknownIdsAndBadParametersWithTheirCodes() throws Exception {
		// Each failure carries a code: 400 when nothing is found (findAll on an empty store
		// included), 300 when there is nothing to remove, and 100 for a bad save argument.
		assertTrue(app.call("BLocalNotification", "find", "[\"none\"]").contains("F09 BLocalNotification1 {\"code\":400,"));
		assertTrue(app.call("BLocalNotification", "findAll", "[]").contains("{\"code\":400,"));
		assertTrue(app.call("BLocalNotification", "remove", "[\"none\"]").contains("{\"code\":300,"));
		assertTrue(app.call("BLocalNotification", "removeAll", "[]").contains("{\"code\":300,"));
		// A missing date, a date that is not a number, a missing id, and an element that is not an
		// object each fail with 100.
		assertTrue(app.call("BLocalNotification", "save", "[{\"id\":\"x\"}]").contains("{\"code\":100,"));
		assertTrue(app.call("BLocalNotification", "save", "[{\"date\":\"soon\",\"id\":\"x\"}]").contains("{\"code\":100,"));
		assertTrue(app.call("BLocalNotification", "save", "[{\"date\":\"1\"}]").contains("{\"code\":100,"));
		assertTrue(app.call("BLocalNotification", "save", "[\"x\"]").contains("{\"code\":100,"));
		// None of the failed saves left an alarm behind.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void showsTheFiredNotificationAndHandsItToThePageWhenOpened() throws Exception {
		long now = System.currentTimeMillis();
		// Dated now with interval 0, so this is a one-shot that is due at once.
		save("once", now, "0", "\"userdata\":{\"k\":\"v\"},");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Lets the main-looper work started by the fired alarm run before the notification list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("mxp_channel", shown.get(0).getChannelId());
		assertEquals("hello once", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		// After firing, the one-shot is gone from the store, so find answers 400.
		assertTrue(app.call("BLocalNotification", "find", "[\"once\"]").contains("{\"code\":400,"));
		// Interval 3 repeats: firing keeps the notification stored and schedules its next alarm
		// more than 23 hours after now.
		save("daily", now, "3", "");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.call("BLocalNotification", "find", "[\"daily\"]").contains("\"id\":\"daily\""));
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > now + 23 * 3600 * 1000L);

		// shown was read before daily fired, so get(0) is still the once notification; its content
		// intent starts a cold EngineActivity.
		Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		AppBridge cold = new AppBridge(EngineActivity.class, opened);
		MXPWebView view = cold.activity.getAppView();
		view.getSystemWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		// On the first finished page load, the payload is handed over with userdata merged in
		// beside alertBody.
		assertTrue(cold.messages().contains("JMxp.fireMessageEvent('localnotification', {\"alertBody\":\"hello once\",\"userdata\":{\"k\":\"v\"}}, false);"));
		// A second load of the same page gets nothing, because the opened notification is
		// delivered once. String.valueOf lets messages() be null here without throwing.
		view.getSystemWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		assertFalse(String.valueOf(cold.messages()).contains("localnotification"));
	}

	@Test
	public void armsTheStoredAlarmsAgainAtTheAppStart() throws Exception {
		long date = System.currentTimeMillis() + 60000;
		save("plain", date, "0", "");
		save("with", date, "0", "\"userdata\":{\"k\":\"v\"},");
		// Cancels both alarms, so only the application start can set them again.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}

		((MXPApplication) application).onCreate();
		// onCreate reads the store and schedules both stored notifications again.
		assertEquals(2, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// Both had interval 0, so firing them removes them and leaves the store empty.
		assertTrue(store.getAll().isEmpty());
	}
}
