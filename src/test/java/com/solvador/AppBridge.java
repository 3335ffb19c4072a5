package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solvador.command.MXPBaseActivity;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;

/**
 * Test helper: starts an engine activity as Android does and calls its plugins through the page's
 * Cordova bridge, as cordova.js does.
 */
public class AppBridge {

	public final MXPBaseActivity activity;
	private final CordovaBridge bridge;
	private final int secret;
	private int callbackNumber;

	public AppBridge(Class<? extends MXPBaseActivity> type, Intent intent) throws Exception {
		activity = Robolectric.buildActivity(type, intent).setup().get();
		// With resource patches on, the page loads once the patch server has answered.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(activity.getAppView()).getLastLoadedUrl() == null
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
		field.setAccessible(true);
		bridge = (CordovaBridge) field.get(activity.getAppView().getCordovaWebView().getEngine());
		secret = Integer.parseInt(bridge.promptOnJsPrompt(shadowOf(activity.getAppView()).getLastLoadedUrl(), "", "gap_init:0"));
	}

	/** Starts the launcher activity. */
	public static AppBridge start() throws Exception {
		return new AppBridge(EngineActivity.class, null);
	}

	/**
	 * Calls service.action with the JSON arguments, runs the main thread's due work, and returns
	 * what the app sent to the page since the last call, in the bridge's encoding
	 * ("S01 callbackId message" a result, "J..." a script; null when nothing).
	 */
	public String call(String service, String action, String args) throws Exception {
		String answer = bridge.jsExec(secret, service, action, service + (++callbackNumber), args);
		String later = messages();
		return answer == null ? later : later == null ? answer : answer + later;
	}

	/** A call, and what the app sent to the page until the call's answer, which may come with the call itself. */
	public String callAndAwait(String service, String action, String args) throws Exception {
		String answer = call(service, action, args);
		String id = service + callbackNumber + " ";
		return answer != null && answer.contains(id) ? answer : (answer == null ? "" : answer) + await(id);
	}

	/** What the app sent to the page until a message contains the text (at most 30 s). */
	public String await(String text) throws Exception {
		StringBuilder sent = new StringBuilder();
		for (long end = System.currentTimeMillis() + 30000; sent.indexOf(text) < 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
			String more = messages();
			sent.append(more == null ? "" : more);
		}
		return sent.toString();
	}

	/** What the app sent to the page since the last read, after the main thread's due work. */
	public String messages() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		return bridge.jsRetrieveJsMessages(secret, false);
	}
}
