package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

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
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app under Robolectric, its host, as Android starts it, and plays the host's part:
 * the page's script (each line of standard input is a bridge call "service action [JSON
 * arguments]", handed to the Cordova bridge of the topmost page as cordova.js does; what the app
 * sends back to the page is printed), the user's answer to permission requests (granted, or
 * refused with -DdenyPermissions=true), and the start of the app's own activities, whose results
 * go back to the activity that asked. The main thread keeps running its queue between lines.
 * A deep link is given by -DdeepLink=URI. Not a test: README's start command runs it through main().
 * The device's part: its location ("@location LAT LON" is a position fix its providers report), its
 * geocoder (ShadowPlacesGeocoder; "@place {JSON}" a place it knows) and its camera
 * (ShadowPictureCamera; "@camera PATH" the picture it sees, a relative path in the app's external
 * files folder), and its speech engine, which starts when asked for and speaks en-US and ko-KR.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowPlacesGeocoder.class, ShadowPictureCamera.class })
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
	private TextToSpeech speech;

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("deepLink") != null) {
			launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("deepLink")));
		}
		launch.setClassName("kr.ac.zenbebex.kulhouse", EngineActivity.class.getName());
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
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
		ShadowPictureCamera.frame();
		if (ShadowTextToSpeech.getLastTextToSpeechInstance() != speech) {
			speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
			shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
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
				// answered as the permission controller does, which also ends the activity's pending request
				Intent asked = screen.activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
				shadow.receiveResult(asked, Activity.RESULT_OK, new Intent(asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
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
