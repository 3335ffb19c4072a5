/*
 * Drives the Camera service through the bridge: a capture intent is started, the test writes a
 * JPEG where that intent points, and the result comes back as a file URI in the app's cache
 * directory. A camera app is registered for the capture intent before each test, and the shared
 * gate check covers asking, refusing and running.
 */
package com.solvador.permission.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvador.AppBridge;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera through the bridge: the picture the camera app took handed back as a file, behind the
 * camera permission gate.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLauncherTest {

	private static final String PICTURE = "[50,1,1,0,0,0,0,false,false,false]";

	private AppBridge app;

	@Before
	public void start() throws Exception {
		// the provider's path cache would outlive an earlier test's data directory
		Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		app = AppBridge.start();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		// Registering a handler for ACTION_IMAGE_CAPTURE lets the capture intent resolve to an
		// activity.
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	@Test
	public void answersWithThePictureTaken() throws Exception {
		// Granting the permissions up front lets takePicture start the camera at once.
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		app.call("Camera", "takePicture", PICTURE);
		Intent request = Gates.started(shadowOf(app.activity));
		// The test plays the camera app, writing an 8 by 6 JPEG to the URI passed as EXTRA_OUTPUT.
		try (OutputStream out = app.activity.getContentResolver().openOutputStream((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, null);
		String message = app.messages();
		// The answer carries the picture as a file URI, which is parsed back to a path below.
		assertTrue(message, message.contains("S01 Camera1 sfile://"));
		File picture = new File(Uri.parse(message.substring(message.indexOf("file://"))).getPath());
		assertEquals(app.activity.getCacheDir(), picture.getParentFile());
		// The file sits in the cache directory and is not empty.
		assertTrue(picture.length() > 0);
	}

	@Test
	public void gateAsksRefusesOrRuns() throws Exception {
		// This argument list differs from PICTURE in its third value; any started activity counts
		// as running, while the second check requires the capture intent itself.
		Gates.check(app, "Camera", "takePicture", "[50,1,0,0,0,0,0,false,false,false]", Gates.setting(app, "camera"),
				(messages, started) -> started != null);
		Gates.check(app, "Camera", "takePicture", PICTURE, Gates.setting(app, "camera"),
				(messages, started) -> started != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
	}
}
