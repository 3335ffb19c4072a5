package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app under Robolectric, its host, as Android starts it, and plays the host's part:
 * the page's script (each line of standard input is a bridge call "service action [JSON
 * arguments]", handed to the Cordova bridge of the topmost page as cordova.js does; what the app
 * sends back to the page is printed), the user's answer to permission requests (granted, or
 * refused with -DdenyPermissions=true), and the start of the app's own activities, whose results
 * go back to the activity that asked, and the user's finger on the screen (a line "#swipe left",
 * "#swipe right" or "#tap TEXT"; shown dialogs are printed). The main thread keeps running its
 * queue between lines. A deep link is given by -DdeepLink=URI; -Ddebuggable=true starts it as a
 * debuggable app. Not a test: README's start command runs it through main().
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(AppHost.class).wasSuccessful() ? 0 : 1);
	}

	/** An activity on the screen, with its page's bridge when it has one. */
	private static class Screen {
		Activity activity;
		WebView view;
		CordovaBridge bridge;
		int secret;
		String lastUrl;
		ShadowActivity.PermissionsRequest lastRequest;
	}

	private final Deque<Screen> screens = new ArrayDeque<>();
	private final Set<Dialog> dialogs = new HashSet<>();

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
		// the device's free space is that of the host's disk that holds the app's files
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (files.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (files.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (files.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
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
			} else if (line != null && line.trim().startsWith("#")) {
				System.out.println("HOST " + line.trim());
				touch(line.trim().substring(1).trim());
			} else if (line != null && line.trim().length() > 0) {
				Screen top = screens.peek();
				String[] call = line.trim().split("\\s+", 3);
				String callbackId = call[0] + (++callbackNumber);
				System.out.println("CALL " + callbackId + " " + line.trim());
				print(top.bridge.jsExec(top.secret, call[0], call.length > 1 ? call[1] : "", callbackId,
						call.length > 2 ? call[2] : "[]"));
			}
			long now = System.currentTimeMillis();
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
		screen.activity = Robolectric.buildActivity(type, intent).setup().get();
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
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog && dialogs.add(dialog)) {
				System.out.println("DIALOG " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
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
				if (info != null && screen.activity.getPackageName().equals(info.activityInfo.packageName)) {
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
	 * The user's finger: "swipe left" (from the right edge) or "swipe right" across the topmost
	 * page, or "tap TEXT" on the topmost window's view that shows TEXT, given to that window where
	 * the view lies.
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
