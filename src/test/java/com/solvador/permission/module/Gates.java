package com.solvador.permission.module;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solvador.AppBridge;
import com.solvador.configuration.ConfigurationHolder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowActivity;

/**
 * Test helpers for the runtime-permission gates: the user's answer to a request, a plugin's
 * requestUserPermission setting, and a walk through a gate's branches.
 */
class Gates {

	/** The user's answer to the activity's last permission request, as the permission controller gives it. */
	static String answer(AppBridge app, boolean grant) throws Exception {
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		if (grant) {
			// The grant is recorded before the result is delivered, so the plugin's check sees it
			// as held.
			shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		int[] results = new int[request.requestedPermissions.length];
		// One result per requested permission, all with the same answer.
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// receiveResult matches the intent to the request the activity started, so it is rebuilt
		// the way a permission request builds it.
		Intent asked = app.activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
		shadowOf(app.activity).receiveResult(asked, Activity.RESULT_OK,
				new Intent(asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return app.messages();
	}

	/** The next activity the app started, past the permission requests. */
	static Intent started(ShadowActivity activity) {
		Intent intent = activity.getNextStartedActivity();
		// Permission requests are started as activities too. Skipping them reaches the app's own
		// start, or null.
		while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			intent = activity.getNextStartedActivity();
		}
		return intent;
	}

	/** Sets requestUserPermission of the plugin's hybridapp.xml entry ("" as when it is absent). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Consumer<String> setting(AppBridge app, String plugin) {
		return value -> {
			try {
				Object config = ConfigurationHolder.getInstance(app.activity);
				Field field = config.getClass().getDeclaredField("pluginConfig");
				field.setAccessible(true);
				// Raw casts: pluginConfig maps groups to entries, and "hybrid" holds the plugin
				// entries.
				Map<String, Map<String, Object>> hybrid = (Map) ((Map) field.get(config)).get("hybrid");
				// Creates the plugin's entry when hybridapp.xml has none.
				hybrid.computeIfAbsent(plugin, k -> new HashMap<>()).put("requestUserPermission", value);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		};
	}

	/**
	 * Walks the gate's branches with one call: not granted under "none" refused without asking;
	 * asked then refused; asked then granted runs the base; granted runs it without asking; granted
	 * under "always" asks again. ran tells from the page's messages and the activity started next
	 * whether the base ran.
	 */
	static void check(AppBridge app, String service, String action, String args, Consumer<String> setting,
			BiPredicate<String, Intent> ran) throws Exception {
		ShadowActivity activity = shadowOf(app.activity);
		ShadowActivity.PermissionsRequest before = activity.getLastRequestedPermission();
		try {
			setting.accept("none");
			// Under "none", a permission not yet held is refused with code 700, and the last
			// request stays the same object, so nothing was asked.
			assertTrue(service, app.call(service, action, args).contains("{\"code\":700,\"message\":\"Permission denied.\"}"));
			assertSame(before, activity.getLastRequestedPermission());

			// The steps build on each other: the refusal here leaves the permission unheld, and
			// the grant two steps on keeps it held for the rest.
			setting.accept("");
			app.call(service, action, args);
			ShadowActivity.PermissionsRequest refused = activity.getLastRequestedPermission();
			assertNotSame(before, refused);
			assertTrue(answer(app, false).contains("\"code\":700"));

			app.call(service, action, args);
			ShadowActivity.PermissionsRequest granted = activity.getLastRequestedPermission();
			assertNotSame(refused, granted);
			assertTrue(ran.test(answer(app, true), started(activity)));

			// Already held, so the base runs with no new request.
			assertTrue(ran.test(app.call(service, action, args), started(activity)));
			assertSame(granted, activity.getLastRequestedPermission());

			setting.accept("always");
			app.call(service, action, args);
			// "always" asks again even though the permission is held.
			assertNotSame(granted, activity.getLastRequestedPermission());
			assertTrue(ran.test(answer(app, true), started(activity)));
		} finally {
			// Reset even when an assertion fails, so later tests see the default.
			setting.accept("");
		}
	}
}
