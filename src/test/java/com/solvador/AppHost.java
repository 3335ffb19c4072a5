package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.MXPWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import kr.ac.zenbebex.kulhouse.stubs.ContactsProvider;
import kr.ac.zenbebex.kulhouse.stubs.FcmStandIn;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric, its host, as Android starts it, and plays the host's part:
 * the page's script (each line of standard input is a bridge call "service action [JSON
 * arguments]", handed to the Cordova bridge of the topmost page as cordova.js does; what the app
 * sends back to the page is printed), the user's answer to permission requests (granted, or
 * refused with -DdenyPermissions=true), the user's tap on a native view of the topmost activity
 * (a line "click <view id>"), the loading of pages in the extra web views an activity adds (printed
 * as "VIEW <view id> ..."), and the start of the app's own activities, whose results go back to the
 * activity that asked; the device's id, the app's signing certificate and, with
 * -Daccelerometer=x,y,z, an accelerometer reading those values. The main thread keeps running its
 * queue between lines.
 * A page of the app's files loaded later starts as the first one did.
 * The user answers dialogs with their positive button (the negative one with -DdeclineDialogs=true),
 * and the data partition has the free space of this machine's disk; -Dmxp.NAME=VALUE sets the engine
 * setting MxpBaseProperties.NAME as a build's hybridapp.xml would.
 * The device's part: its contacts provider (the stand-in ContactsProvider), its location ("@location
 * LAT LON" is a position fix its providers report), and camera, video and sound recorder apps that
 * hand back the file given by -DcaptureFile=PATH as what they captured (the user cancels without it),
 * and its audio decoder, which knows the length of the WAV, AIFF and AU files a media player opens.
 * Its geocoder (ShadowPlacesGeocoder; "@place {JSON}" a place it knows), its camera
 * (ShadowPictureCamera; "@camera PATH" the picture it sees, a relative path in the app's external
 * files folder), and its speech engine, which starts when asked for and speaks en-US and ko-KR.
 * The push provider's delivery of a message: a line "push <JSON object>", through the FCM stand-in.
 * The user's finger on the screen: a line "#swipe left", "#swipe right" or "#tap TEXT"; "#type TEXT"
 * types into the text field of the topmost screen, and "#home SECONDS" leaves the app for that long.
 * The app's alarms fire when due, and its notifications are printed.
 * -Ddebuggable=true starts it as a debuggable app.
 * A deep link is given by -DdeepLink=URI; an intent for a single-top activity already on top is
 * delivered to it as a new intent. Every page or script a screen's web view loads is printed.
 * Not a test: README's start command runs it through main().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowLoadingWebView.class, ShadowPlacesGeocoder.class, ShadowPictureCamera.class })
public class AppHost {

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(AppHost.class).wasSuccessful() ? 0 : 1);
	}

	/** An activity on the screen, with its page's bridge when it has one. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		WebView view;
		int loadsShown;
		CordovaBridge bridge;
		int secret;
		String lastUrl;
		ShadowActivity.PermissionsRequest lastRequest;
		List<Screen> pages = new ArrayList<>();
	}

	private final Deque<Screen> screens = new ArrayDeque<>();
	private TextToSpeech speech;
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
		if (Boolean.getBoolean("debuggable")) {
			RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		}
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("mxp.")) {
				Field setting = MxpBaseProperties.class.getField(name.substring(4));
				String value = System.getProperty(name);
				setting.set(null, setting.getType() == boolean.class ? (Object) Boolean.parseBoolean(value)
						: setting.getType() == int.class ? (Object) Integer.parseInt(value) : value);
			}
		}
		File disk = RuntimeEnvironment.getApplication().getFilesDir();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) Math.min(disk.getTotalSpace() / 4096, Integer.MAX_VALUE),
				(int) Math.min(disk.getFreeSpace() / 4096, Integer.MAX_VALUE), (int) Math.min(disk.getUsableSpace() / 4096, Integer.MAX_VALUE));
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		for (String action : CAPTURE_ACTIONS) {
			ResolveInfo app = new ResolveInfo();
			app.activityInfo = new android.content.pm.ActivityInfo();
			app.activityInfo.packageName = "com.android.camera";
			app.activityInfo.name = "com.android.camera.Capture";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
		}
		DataSource.setFileDescriptorTransform(AppHost::decode);
		// the device's id and the certificate the app is signed with, as Android keeps them
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d846");
		SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
		shadowOf(signing).setSignatures(new Signature[] { new Signature("308201a2308201") });
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
		open(EngineActivity.class, launch);

		// -Daccelerometer=x,y,z: the device has an accelerometer, which reads these values every 200 ms
		SensorManager sensors = (SensorManager) screens.peek().activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = null;
		float[] reading = new float[3];
		if (System.getProperty("accelerometer") != null) {
			String[] values = System.getProperty("accelerometer").split(",");
			for (int i = 0; i < 3; i++) {
				reading[i] = Float.parseFloat(values[i].trim());
			}
			accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
			shadowOf(sensors).addSensor(accelerometer);
		}
		long lastReading = 0;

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
			} else if (line != null && line.trim().startsWith("#")) {
				System.out.println("HOST " + line.trim());
				touch(line.trim().substring(1).trim());
			} else if (line != null && line.trim().startsWith("@location ")) {
				locate(line.trim().split("\\s+"));
			} else if (line != null && line.trim().startsWith("@place ")) {
				System.out.println("PLACE " + line.trim().substring(7));
				ShadowPlacesGeocoder.add(new JSONObject(line.trim().substring(7)));
			} else if (line != null && line.trim().startsWith("@camera ")) {
				String path = line.trim().substring(8);
				File picture = new File(path).isAbsolute() ? new File(path) : new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
				System.out.println("CAMERA " + picture);
				ShadowPictureCamera.see(picture);
			} else if (line != null && line.trim().startsWith("push ")) {
				FcmStandIn.send(screens.peek().activity, new JSONObject(line.trim().substring(5)));
				System.out.println("PUSH " + line.trim().substring(5));
			} else if (line != null && line.trim().startsWith("click ")) {
				View target = screens.peek().activity.findViewById(Integer.parseInt(line.trim().substring(6).trim()));
				System.out.println("CLICK " + line.trim().substring(6).trim() + (target != null && target.performClick() ? "" : " nothing"));
			} else if (line != null && line.trim().length() > 0) {
				Screen top = null;
				for (Screen screen : screens) {
					if (top == null && screen.bridge != null) top = screen;
				}
				String[] call = line.trim().split("\\s+", 3);
				String callbackId = call[0] + (++callbackNumber);
				System.out.println("CALL " + callbackId + " " + line.trim());
				print("", top.bridge.jsExec(top.secret, call[0], call.length > 1 ? call[1] : "", callbackId,
						call.length > 2 ? call[2] : "[]"));
			}
			long now = System.currentTimeMillis();
			if (away != null && now >= backAt) {
				System.out.println("BACK " + away.activity.getClass().getName());
				away.controller.restart().resume();
				away = null;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTick));
			lastTick = now;
			if (accelerometer != null && now - lastReading >= 200) {
				lastReading = now;
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(reading.clone()).setTimestamp(System.nanoTime()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
			}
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
			// With resource patches on, the page loads once the patch server has answered.
			for (long end = System.currentTimeMillis() + 30000; shadowOf(view).getLastLoadedUrl() == null
					&& System.currentTimeMillis() < end; Thread.sleep(20)) {
				pump();
			}
			System.out.println("URL " + shadowOf(view).getLastLoadedUrl());
			load(screen, view);
		} else if ((screen.view = findWebView(screen.activity.getWindow().getDecorView())) != null) {
			System.out.println("URL " + shadowOf(screen.view).getLastLoadedUrl());
			screen.loadsShown = loads(screen.view).size();
		}
		pump();
	}

	/**
	 * The web view's page loads, and its script opens the bridge.
	 */
	private static void load(Screen page, MXPWebView view) throws Exception {
		page.view = view;
		page.lastUrl = shadowOf(view).getLastLoadedUrl();
		printTitle(page.lastUrl);
		SystemWebViewClient client = view.getSystemWebViewClient();
		client.onPageStarted(view, page.lastUrl, null);
		Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
		field.setAccessible(true);
		page.bridge = (CordovaBridge) field.get(view.getCordovaWebView().getEngine());
		String secret = page.bridge.promptOnJsPrompt(page.lastUrl, "", "gap_init:0");
		// a page the app refuses the bridge gets no secret, and its calls are ignored
		page.secret = secret.isEmpty() ? -1 : Integer.parseInt(secret);
		if (secret.isEmpty()) {
			System.out.println("BRIDGE refused " + page.lastUrl);
		}
		page.loadsShown = loads(view).size();
		client.onPageFinished(view, page.lastUrl);
	}

	/**
	 * The other web views with a page in the activity's views: each new one and each new page in
	 * one loads, and what the app sends to them is printed.
	 */
	private void pumpPages(Screen screen) throws Exception {
		List<MXPWebView> views = new ArrayList<>();
		findWebViews(screen.activity.getWindow().getDecorView(), views);
		screen.pages.removeIf(page -> !views.contains(page.view));
		for (MXPWebView view : views) {
			Screen page = screen.pages.stream().filter(known -> known.view == view).findFirst().orElse(null);
			String url = shadowOf(view).getLastLoadedUrl();
			if (view == screen.view || url == null) {
				continue;
			} else if (page == null || !url.equals(page.lastUrl)) {
				System.out.println("VIEW " + view.getId() + (page == null ? " URL " : " LOAD ") + url);
				if (page == null) {
					screen.pages.add(page = new Screen());
				}
				page.lastUrl = url;
				if (page.bridge == null || !url.startsWith("javascript:")) {
					load(page, view);
				}
			}
			print("VIEW " + view.getId() + " ", page.bridge.jsRetrieveJsMessages(page.secret, false));
		}
	}

	private static void findWebViews(View view, List<MXPWebView> views) {
		if (view instanceof MXPWebView) {
			views.add((MXPWebView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			findWebViews(((ViewGroup) view).getChildAt(i), views);
		}
	}

	/**
	 * Runs what is due on the main thread, then answers what the app asked of the host and prints
	 * what it sent to its pages.
	 */
	private void pump() throws Exception {
		ShadowPictureCamera.frame();
		if (ShadowTextToSpeech.getLastTextToSpeechInstance() != speech) {
			speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
			shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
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
				// answered as the permission controller does, which also ends the activity's pending request
				Intent asked = screen.activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
				shadow.receiveResult(asked, Activity.RESULT_OK, new Intent(asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
			}
			Intent started = shadow.getNextStartedActivity();
			if (started != null) {
				System.out.println("START " + started + (started.getExtras() == null ? "" : " " + started.getExtras()));
				ResolveInfo info = screen.activity.getPackageManager().resolveActivity(started, 0);
				boolean singleTop = info != null && (info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
						|| (started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
				if (info != null && singleTop && screens.peek().activity.getClass().getName().equals(info.activityInfo.name)) {
					System.out.println("NEWINTENT " + info.activityInfo.name);
					screens.peek().controller.pause().newIntent(started).resume();
				} else if (Arrays.asList(CAPTURE_ACTIONS).contains(started.getAction())) {
					capture(screen.activity, started);
				} else if (info != null && screen.activity.getPackageName().equals(info.activityInfo.packageName)) {
					open(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
							new Intent(started).setClassName(info.activityInfo.packageName, info.activityInfo.name));
				}
			}
			if (screen.view != null) {
				while (screen.loadsShown < loads(screen.view).size()) {
					String url = loads(screen.view).get(screen.loadsShown++);
					System.out.println("LOAD " + url);
					if (screen.bridge != null && url.startsWith("file:")) {
						load(screen, (MXPWebView) screen.view);
					}
				}
			}
			if (screen.bridge != null) {
				pumpPages(screen);
				print("", screen.bridge.jsRetrieveJsMessages(screen.secret, false));
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (!Boolean.getBoolean("declineDialogs") || button.getVisibility() != View.VISIBLE) {
				button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			}
			System.out.println("DIALOG " + shadowOf(dialog).getMessage() + " -> " + button.getText());
			button.performClick();
			shadowOf(Looper.getMainLooper()).idle();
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
	 * Prints the title of a page loaded from the app's files (a patched page).
	 */
	private static void printTitle(String url) throws Exception {
		File page = url == null || !url.startsWith("file:///") || url.startsWith("file:///android_asset/") ? null
				: new File(url.substring("file://".length()));
		Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL)
				.matcher(page != null && page.isFile() ? new String(Files.readAllBytes(page.toPath()), "UTF-8") : "");
		if (title.find()) {
			System.out.println("PAGE " + page.getName() + ": " + title.group(1).trim());
		}
	}

	/**
	 * The user's finger: "swipe left" (from the right edge) or "swipe right" across the topmost
	 * page, or "tap TEXT" on the topmost window's view that shows TEXT, given to that window where
	 * the view lies; "type TEXT" into the topmost screen's text field, then what it shows is printed
	 * (SHOWS); "home SECONDS": the app goes to the background and comes back after that long.
	 */
	private void touch(String gesture) throws Exception {
		String[] words = gesture.split("\\s+", 2);
		Screen top = screens.peek();
		if (words[0].equals("swipe") && words.length > 1 && top.view != null) {
			boolean left = words[1].equals("left");
			DisplayMetrics screen = top.activity.getResources().getDisplayMetrics();
			press(top.view, left ? screen.widthPixels - 5 : 5, screen.heightPixels / 2, left ? 5 : screen.widthPixels - 5);
		} else if (words[0].equals("tap") && words.length > 1) {
			List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(top.activity.getWindowManager())).getViews();
			for (int i = windows.size() - 1; i >= 0; i--) {
				View shown = find(windows.get(i), words[1]);
				if (shown != null) {
					int[] at = new int[2];
					shown.getLocationInWindow(at);
					int x = at[0] + shown.getWidth() / 2;
					press(windows.get(i), x, at[1] + shown.getHeight() / 2, x);
					return;
				}
			}
			System.out.println("HOST no view shows " + words[1]);
		} else if (words[0].equals("type") && words.length > 1) {
			EditText field = field(top.activity.getWindow().getDecorView());
			if (field == null) {
				System.out.println("HOST no text field");
				return;
			}
			field.setText(words[1]);
			pump();
			if (!top.activity.isFinishing()) {
				StringBuilder shows = new StringBuilder();
				texts(top.activity.getWindow().getDecorView(), shows);
				System.out.println("SHOWS" + shows);
			}
		} else if (words[0].equals("home") && words.length > 1) {
			away = top;
			away.controller.pause().stop();
			backAt = System.currentTimeMillis() + 1000 * Long.parseLong(words[1]);
		}
	}

	private static EditText field(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i));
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

	/** A finger down at (x, y), moved to (toX, y) within 100 ms, and lifted. */
	private void press(View view, int x, int y, int toX) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
		pump();
	}

	private static View find(View view, String text) {
		if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static final String[] CAPTURE_ACTIONS = { MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE,
			MediaStore.Audio.Media.RECORD_SOUND_ACTION };

	/**
	 * The capture app's part: the file of -DcaptureFile written to the output Uri the app gave, or
	 * else handed back as the result's data; without the file the user cancels.
	 */
	private static void capture(Activity activity, Intent request) throws Exception {
		String path = System.getProperty("captureFile");
		Intent result = null;
		if (path != null) {
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (output != null) {
				try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
					Files.copy(new File(path).toPath(), out);
				}
			} else {
				result = new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile()));
			}
		}
		System.out.println("CAPTURE " + (path == null ? "canceled" : path));
		shadowOf(activity).receiveResult(request, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
	}

	/**
	 * The audio decoder's part when a media player opens a file: the path of the descriptor, with
	 * the length of its sound when the JDK can read it (else the player reports an error).
	 */
	private static String decode(FileDescriptor descriptor, long offset) {
		try {
			Field fd = FileDescriptor.class.getDeclaredField("fd");
			fd.setAccessible(true);
			String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).toString();
			try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
				int ms = (int) (1000 * in.getFrameLength() / in.getFormat().getFrameRate());
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
			} catch (Exception e) {
				System.out.println("DECODER cannot read " + path);
			}
			return path;
		} catch (Exception e) {
			return descriptor + " " + offset;
		}
	}

	/**
	 * A position fix "@location LAT LON", reported by the device's location providers.
	 */
	private static void locate(String[] fix) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		System.out.println("LOCATION " + fix[1] + " " + fix[2]);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(Double.parseDouble(fix[1]));
			location.setLongitude(Double.parseDouble(fix[2]));
			location.setTime(System.currentTimeMillis());
			shadowOf(manager).simulateLocation(location);
		}
	}

	private static List<String> loads(WebView view) {
		return ((ShadowLoadingWebView) Shadow.extract(view)).loads;
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Prints each message of the bridge's encoding ("<length> <message>" repeated), one a line.
	 */
	private static void print(String prefix, String messages) {
		for (int i = 0; messages != null && i < messages.length(); ) {
			int space = messages.indexOf(' ', i);
			int length = Integer.parseInt(messages.substring(i, space));
			System.out.println(prefix + "MSG " + messages.substring(space + 1, space + 1 + length));
			i = space + 1 + length;
		}
	}
}
