package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.ac.zenbebex.kulhouse.stubs.FcmStandIn;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric, its host, as Android starts it, and plays the host's part:
 * the page's script (each line of standard input is a bridge call "service action [JSON
 * arguments]", handed to the Cordova bridge of the topmost page as cordova.js does; what the app
 * sends back to the page is printed), the user's answer to permission requests (granted, or
 * refused with -DdenyPermissions=true), the user's tap on a native view of the topmost activity
 * (a line "click <view id>"), the push provider's delivery of a message (a line "push <JSON object>",
 * through the FCM stand-in), the device's id, the loading of pages in the extra web views an activity adds (printed
 * as "VIEW <view id> ..."), and the start of the app's own activities, whose results go back to the
 * activity that asked. The main thread keeps running its queue between lines.
 * A deep link is given by -DdeepLink=URI. Not a test: README's start command runs it through main().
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
		List<Screen> pages = new ArrayList<>();
	}

	private final Deque<Screen> screens = new ArrayDeque<>();

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("deepLink") != null) {
			launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("deepLink")));
		}
		launch.setClassName("kr.ac.zenbebex.kulhouse", EngineActivity.class.getName());
		// the device's id, as Android keeps it
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d846");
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
			} else if (line != null && line.trim().startsWith("click ")) {
				View target = screens.peek().activity.findViewById(Integer.parseInt(line.trim().substring(6).trim()));
				System.out.println("CLICK " + line.trim().substring(6).trim() + (target != null && target.performClick() ? "" : " nothing"));
			} else if (line != null && line.trim().startsWith("push ")) {
				FcmStandIn.send(screens.peek().activity, new JSONObject(line.trim().substring(5)));
				System.out.println("PUSH " + line.trim().substring(5));
			} else if (line != null && line.trim().length() > 0) {
				Screen top = screens.peek();
				String[] call = line.trim().split("\\s+", 3);
				String callbackId = call[0] + (++callbackNumber);
				System.out.println("CALL " + callbackId + " " + line.trim());
				print("", top.bridge.jsExec(top.secret, call[0], call.length > 1 ? call[1] : "", callbackId,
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
			System.out.println("URL " + shadowOf(view).getLastLoadedUrl());
			load(screen, view);
		}
		pump();
	}

	/**
	 * The web view's page loads, and its script opens the bridge.
	 */
	private static void load(Screen page, MXPWebView view) throws Exception {
		page.view = view;
		page.lastUrl = shadowOf(view).getLastLoadedUrl();
		SystemWebViewClient client = view.getSystemWebViewClient();
		client.onPageStarted(view, page.lastUrl, null);
		Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
		field.setAccessible(true);
		page.bridge = (CordovaBridge) field.get(view.getCordovaWebView().getEngine());
		page.secret = Integer.parseInt(page.bridge.promptOnJsPrompt(page.lastUrl, "", "gap_init:0"));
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
		shadowOf(Looper.getMainLooper()).idle();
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
				pumpPages(screen);
				print("", screen.bridge.jsRetrieveJsMessages(screen.secret, false));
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
