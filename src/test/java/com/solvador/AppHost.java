package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.solvador.command.MXPWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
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

/**
 * Starts the app under Robolectric, its host, as Android starts it, and plays the page's script:
 * each line of standard input is a bridge call "service action [JSON arguments]", handed to the
 * web view's Cordova bridge as cordova.js does; what the app sends back to the page is printed.
 * The main thread keeps running its queue between lines. A deep link is given by -DdeepLink=URI.
 * Not a test: README's start command runs it through main().
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(AppHost.class).wasSuccessful() ? 0 : 1);
	}

	private WebView view;
	private CordovaBridge bridge;
	private int secret;
	private String lastUrl;

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("deepLink") != null) {
			launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("deepLink")));
		}
		launch.setClassName("kr.ac.zenbebex.kulhouse", EngineActivity.class.getName());
		EngineActivity activity = Robolectric.buildActivity(EngineActivity.class, launch).setup().get();
		view = activity.getAppView();
		lastUrl = shadowOf(view).getLastLoadedUrl();
		System.out.println("URL " + lastUrl);

		// The page loads: the web view's client hears it start, the page's script opens the bridge.
		SystemWebViewClient client = ((MXPWebView) view).getSystemWebViewClient();
		client.onPageStarted(view, lastUrl, null);
		SystemWebViewEngine engine = (SystemWebViewEngine) ((MXPWebView) view).getCordovaWebView().getEngine();
		Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
		field.setAccessible(true);
		bridge = (CordovaBridge) field.get(engine);
		secret = Integer.parseInt(bridge.promptOnJsPrompt(lastUrl, "", "gap_init:0"));
		client.onPageFinished(view, lastUrl);
		pump();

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
		for (long end = Long.MAX_VALUE; System.currentTimeMillis() < end; ) {
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			if ("\u0004".equals(line)) {
				end = System.currentTimeMillis() + Long.getLong("settleMs", 2000);
			} else if (line != null && line.trim().length() > 0) {
				String[] call = line.trim().split("\\s+", 3);
				String callbackId = call[0] + (++callbackNumber);
				System.out.println("CALL " + callbackId + " " + line.trim());
				String answer = bridge.jsExec(secret, call[0], call.length > 1 ? call[1] : "", callbackId,
						call.length > 2 ? call[2] : "[]");
				print(answer);
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTick));
			lastTick = now;
			pump();
		}
		System.out.println("END");
	}

	/**
	 * Runs what is due on the main thread, then prints the page loads and the bridge messages.
	 */
	private void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(view).getLastLoadedUrl();
		if (url != null && !url.equals(lastUrl)) {
			System.out.println("LOAD " + url);
			lastUrl = url;
		}
		print(bridge.jsRetrieveJsMessages(secret, false));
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
