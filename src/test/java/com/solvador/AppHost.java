package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host, as Android starts it, and plays the host's part:
 * the page's script (each line of standard input is a bridge call "service action [JSON
 * arguments]", handed to the Cordova bridge of the topmost page as cordova.js does; what the app
 * sends back to the page is printed), the user's answer to permission requests (granted, or
 * refused with -DdenyPermissions=true), and the start of the app's own activities, whose results
 * go back to the activity that asked. The main thread keeps running its queue between lines.
 * A deep link is given by -DdeepLink=URI. Not a test: README's start command runs it through main().
 * The host also fires the app's alarms when due, shows its notifications (NOTIFICATION), brings an
 * intent for the activity on top to it when it is single-top, takes a line on a screen without a page
 * as the user's typing into its text field (or, with a dialog up, the press of its OK button), and
 * takes "@home SECONDS" as the user leaving the app for that long.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(AppHost.class).wasSuccessful() ? 0 : 1);
	}

	/** An activity on the screen, with its page's bridge when it has one. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		WebView view;
		CordovaBridge bridge;
		int secret;
		String lastUrl;
		ShadowActivity.PermissionsRequest lastRequest;
	}

	private final Deque<Screen> screens = new ArrayDeque<>();
	private Screen away;
	private long backAt;
	private final Set<Notification> notifications = new HashSet<>();

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("deepLink") != null) {
			launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("deepLink")));
		}
		launch.setClassName("kr.ac.zenbebex.kulhouse", EngineActivity.class.getName());
		open(EngineActivity.class, launch);

		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) {
					lines.put(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add("\u0004");
		});
		reader.setDaemon(true);
		reader.start();

		int callbackNumber = 0;
		long lastTick = System.currentTimeMillis();
		for (long end = Long.MAX_VALUE; System.currentTimeMillis() < end && !screens.isEmpty(); ) {
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			if ("\u0004".equals(line)) {
				end = System.currentTimeMillis() + Long.getLong("settleMs", 2000);
			} else if (line != null && line.trim().length() > 0) {
				Screen top = screens.peek();
				String[] call = line.trim().split("\\s+", 3);
				if (call[0].equals("@home")) {
					System.out.println("HOME " + top.activity.getClass().getName());
					away = top;
					away.controller.pause().stop();
					backAt = System.currentTimeMillis() + 1000 * Long.parseLong(call[1]);
				} else if (top.bridge == null) {
					type(top, line.trim());
				} else {
					String callbackId = call[0] + (++callbackNumber);
					System.out.println("CALL " + callbackId + " " + line.trim());
					print(top.bridge.jsExec(top.secret, call[0], call.length > 1 ? call[1] : "", callbackId,
							call.length > 2 ? call[2] : "[]"));
				}
			}
			long now = System.currentTimeMillis();
			if (away != null && now >= backAt) {
				System.out.println("BACK " + away.activity.getClass().getName());
				away.controller.restart().resume();
				away = null;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTick));
			lastTick = now;
			pump();
		}
		System.out.println("END");
	}

	/**
	 * Starts an activity; an engine activity's page loads, and its script opens the bridge.
	 */
	private void open(Class<? extends Activity> type, Intent intent) throws Exception {
		Screen screen = new Screen();
		screen.controller = Robolectric.buildActivity(type, intent).setup();
		screen.activity = screen.controller.get();
		System.out.println("ACTIVITY " + type.getName());
		screens.push(screen);
		if (screen.activity instanceof MXPBaseActivity && ((MXPBaseActivity) screen.activity).getAppView() != null) {
			MXPWebView view = ((MXPBaseActivity) screen.activity).getAppView();
			screen.view = view;
			screen.lastUrl = shadowOf(view).getLastLoadedUrl();
			System.out.println("URL " + screen.lastUrl);
			SystemWebViewClient client = view.getSystemWebViewClient();
			client.onPageStarted(view, screen.lastUrl, null);
			Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
			field.setAccessible(true);
			screen.bridge = (CordovaBridge) field.get(view.getCordovaWebView().getEngine());
			screen.secret = Integer.parseInt(screen.bridge.promptOnJsPrompt(screen.lastUrl, "", "gap_init:0"));
			client.onPageFinished(view, screen.lastUrl);
		}
		pump();
	}

	/**
	 * Runs what is due on the main thread, then answers what the app asked of the host and prints
	 * what it sent to its pages.
	 */
	private void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= (alarm.getType() <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				System.out.println("ALARM " + alarm.getTriggerAtMs());
				alarms.fireAlarm(alarm);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (notifications.add(notification)) {
				System.out.println("NOTIFICATION " + notification.getChannelId() + " " + notification.extras.get(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.get(Notification.EXTRA_TEXT));
			}
		}
		for (Screen screen : screens.toArray(new Screen[0])) {
			ShadowActivity shadow = shadowOf(screen.activity);
			ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
			if (request != null && request != screen.lastRequest) {
				screen.lastRequest = request;
				boolean grant = !Boolean.getBoolean("denyPermissions");
				if (grant) {
					shadowOf(screen.activity.getApplication()).grantPermissions(request.requestedPermissions);
				}
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				System.out.println("PERMISSIONS " + (grant ? "granted " : "refused ") + Arrays.toString(request.requestedPermissions));
				screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			Intent started = shadow.getNextStartedActivity();
			if (started != null) {
				System.out.println("START " + started);
				ResolveInfo info = screen.activity.getPackageManager().resolveActivity(started, 0);
				Screen top = screens.peek();
				if (info != null && top.activity.getClass().getName().equals(info.activityInfo.name)
						&& ((started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
					top.controller.newIntent(started);
				} else if (info != null && screen.activity.getPackageName().equals(info.activityInfo.packageName)) {
					open(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
							new Intent(started).setClassName(info.activityInfo.packageName, info.activityInfo.name));
				}
			}
			if (screen.view != null) {
				String url = shadowOf(screen.view).getLastLoadedUrl();
				if (url != null && !url.equals(screen.lastUrl)) {
					System.out.println("LOAD " + url);
					screen.lastUrl = url;
				}
				print(screen.bridge.jsRetrieveJsMessages(screen.secret, false));
			}
		}
		Screen top = screens.peek();
		if (top != null && top.activity.isFinishing()) {
			screens.pop();
			ShadowActivity finished = shadowOf(top.activity);
			System.out.println("FINISHED " + top.activity.getClass().getName() + " result " + finished.getResultCode());
			if (!screens.isEmpty()) {
				Activity below = screens.peek().activity;
				ShadowActivity.IntentForResult asked = shadowOf(below).getNextStartedActivityForResult();
				if (asked != null) {
					shadowOf(below).receiveResult(asked.intent, finished.getResultCode(), finished.getResultIntent());
				}
			}
			pump();
		}
	}

	/**
	 * The user's line on a screen without a page: with a dialog up, the press of its OK button; else
	 * the text typed into the screen's text field. Then prints what the screen shows, unless it closes.
	 */
	private static void type(Screen screen, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else {
			View field = find(screen.activity.getWindow().getDecorView(), EditText.class);
			if (field != null) {
				((EditText) field).setText(text);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (screen.activity.isFinishing()) {
			return;
		}
		StringBuilder shows = new StringBuilder();
		texts(screen.activity.getWindow().getDecorView(), shows);
		dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			shows.append(" | DIALOG ").append(shadowOf((AlertDialog) dialog).getMessage());
		}
		System.out.println("SHOWS" + shows);
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView && !(view instanceof EditText) && view.isShown()) {
			out.append(" | ").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/**
	 * Prints each message of the bridge's encoding ("<length> <message>" repeated), one a line.
	 */
	private static void print(String messages) {
		for (int i = 0; messages != null && i < messages.length(); ) {
			int space = messages.indexOf(' ', i);
			int length = Integer.parseInt(messages.substring(i, space));
			System.out.println("MSG " + messages.substring(space + 1, space + 1 + length));
			i = space + 1 + length;
		}
	}
}
