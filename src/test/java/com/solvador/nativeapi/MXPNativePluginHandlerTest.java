/*
 * Checks how MXPNativePluginHandler dispatches a callback to the plugin classes listed for each
 * event. setUp puts a dynamic proxy into ConfigurationHolder's private static instance field, so
 * only the "app" and local-notification events have plugins. Each plugin records its name in the
 * shared static calls list and answers false only when named by refusing, so tests can see call
 * order and where dispatch stops. tearDown clears the field so the proxy does not outlive the
 * test.
 */
package com.solvador.nativeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.solvador.MXPApplication;
import com.solvador.configuration.Configuration;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.nativeapi.app.MXPAppContextPlugin;
import com.solvador.nativeapi.localnotification.MXPLocalNotificationPlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Dispatch rules of MXPNativePluginHandler, with test plugins listed by a stand-in configuration:
 * "app" lists First then Second, "localnotification" lists Third, nothing else is listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MXPNativePluginHandlerTest.TestApp.class)
public class MXPNativePluginHandlerTest {

	/** Skips the engine start-up of MXPApplication. */
	public static class TestApp extends MXPApplication {
		@Override
		public void onCreate() {
		}
	}

	/**
	 * Static because the handler is given class names, not instances, so the test can reach what
	 * the plugins did only through shared state; setUp clears it.
	 */
	static final List<String> calls = new ArrayList<>();
	static String refusing;

	/**
	 * Records the call, then answers true unless this plugin is the refusing one; with refusing
	 * null, every plugin answers true.
	 */
	static boolean answer(String name) {
		calls.add(name);
		return !name.equals(refusing);
	}

	public static class First extends MXPAppContextPlugin {
		@Override
		public boolean onApplicationCreate(Application application) {
			return answer("first");
		}
	}

	public static class Second extends MXPAppContextPlugin {
		@Override
		public boolean onApplicationCreate(Application application) {
			return answer("second");
		}
	}

	public static class Third extends MXPLocalNotificationPlugin {
		@Override
		public boolean onApplicationCreate(Application application) {
			return answer("third");
		}

		@Override
		public boolean onLocalNotificationReceive(Context context, Intent intent) {
			return answer("third");
		}
	}

	private MXPApplication app;
	private MXPNativePluginHandler handler;

	@Before
	public void setUp() throws Exception {
		calls.clear();
		refusing = null;
		Map<String, ArrayList<String>> events = new HashMap<>();
		events.put(MXPNativePluginHandler.APP, new ArrayList<>(Arrays.asList(First.class.getName(), Second.class.getName())));
		events.put(MXPNativePluginHandler.LOCAL_NOTIFICATION, new ArrayList<>(Arrays.asList(Third.class.getName())));
		// Every method of the proxy returns events.get(args[0]), so an event name with no entry
		// yields null, the case missingEventGivesDefault covers.
		setConfiguration((Configuration) Proxy.newProxyInstance(Configuration.class.getClassLoader(),
				new Class<?>[] { Configuration.class }, (proxy, method, args) -> events.get(args[0])));
		app = (MXPApplication) RuntimeEnvironment.getApplication();
		handler = new MXPNativePluginHandler(app);
	}

	@After
	public void tearDown() throws Exception {
		setConfiguration(null);
	}

	private static void setConfiguration(Configuration config) throws Exception {
		// Set by reflection because the field is private; the null target in set works because the
		// field is static.
		Field field = ConfigurationHolder.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, config);
	}

	@Test
	public void callsPluginsInPriorityOrder() {
		// true here means every plugin answered true.
		assertTrue(handler.onApplicationCreate(app));
		// a local-notification plugin is a lifecycle plugin too, after the "app" ones
		assertEquals(Arrays.asList("first", "second", "third"), calls);
	}

	@Test
	public void stopsAtFirstFalse() {
		// When Second refuses, onApplicationCreate returns false, and Third is never called
		// although it is listed after Second.
		refusing = "second";
		assertFalse(handler.onApplicationCreate(app));
		assertEquals(Arrays.asList("first", "second"), calls);
	}

	@Test
	public void onlyPluginsOfTheKindAreCalled() {
		// Only Third is listed for local notifications, so First and Second are not called and
		// Third's false becomes the result.
		refusing = "third";
		assertFalse(handler.onLocalNotificationReceive(app, new Intent()));
		assertEquals(Arrays.asList("third"), calls);
	}

	@Test
	public void missingEventGivesDefault() {
		// No event lists these hooks, so each returns its default (true for the link and bridge
		// hooks, false for deleting push data, null for the result data) and no plugin runs.
		assertTrue(handler.onPageLink(null, null, "https://example.com"));
		assertTrue(handler.onBridgeExecute(null, null, "Service", "action", "callback", "[]"));
		assertFalse(handler.deletePushNotificationData(1));
		assertNull(handler.getResultData());
		assertTrue(calls.isEmpty());
	}
}
