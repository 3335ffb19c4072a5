package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app under Robolectric, its host, as Android starts it, and plays the host's part:
 * the page's script (each line of standard input is a bridge call "service action [JSON
 * arguments]", handed to the Cordova bridge of the topmost page as cordova.js does; what the app
 * sends back to the page is printed), the user's answer to permission requests (granted, or
 * refused with -DdenyPermissions=true), and the start of the app's own activities, whose results
 * go back to the activity that asked. The main thread keeps running its queue between lines.
 * A page of the app's files loaded later starts as the first one did.
 * The user answers dialogs with their positive button (the negative one with -DdeclineDialogs=true),
 * and the data partition has the free space of this machine's disk.
 * A deep link is given by -DdeepLink=URI; -Dmxp.NAME=VALUE sets the engine setting
 * MxpBaseProperties.NAME as a build's hybridapp.xml would. Not a test: README's start command runs
 * it through main().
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

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("deepLink") != null) {
			launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("deepLink")));
		}
		launch.setClassName("kr.ac.zenbebex.kulhouse", EngineActivity.class.getName());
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
			// With resource patches on, the page loads once the patch server has answered.
			for (long end = System.currentTimeMillis() + 30000; shadowOf(view).getLastLoadedUrl() == null
					&& System.currentTimeMillis() < end; Thread.sleep(20)) {
				pump();
			}
			screen.view = view;
			screen.lastUrl = shadowOf(view).getLastLoadedUrl();
			System.out.println("URL " + screen.lastUrl);
			startPage(screen);
		}
		pump();
	}

	/**
	 * The screen's page (lastUrl) loads and its script opens the bridge.
	 */
	private static void startPage(Screen screen) throws Exception {
		MXPWebView view = (MXPWebView) screen.view;
		printTitle(screen.lastUrl);
		SystemWebViewClient client = view.getSystemWebViewClient();
		client.onPageStarted(view, screen.lastUrl, null);
		Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
		field.setAccessible(true);
		screen.bridge = (CordovaBridge) field.get(view.getCordovaWebView().getEngine());
		screen.secret = Integer.parseInt(screen.bridge.promptOnJsPrompt(screen.lastUrl, "", "gap_init:0"));
		client.onPageFinished(view, screen.lastUrl);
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
					if (url.startsWith("file:")) {
						startPage(screen);
					}
				}
				print(screen.bridge.jsRetrieveJsMessages(screen.secret, false));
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
