/*
 * Checks the Capture plugin through AppBridge. An image capture with its permissions granted
 * starts the camera intent, and the result carrying a file URI is answered to the page with that
 * file's name, URI, type, size and modification time. An audio capture whose result has no data is
 * answered with a code 0 error. Both capture actions are walked through their permission gate
 * branches with Gates.check.
 */
package com.solvador.permission.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvador.AppBridge;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Capture through the bridge: the capture app's result turned into the media file's details,
 * behind the capture permission gates.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	private AppBridge app;

	/**
	 * Runs before each test, so each test drives a bridge and activity of its own.
	 */
	@Before
	public void start() throws Exception {
		app = AppBridge.start();
	}

	@Test
	public void answersWithTheCapturedFile() throws Exception {
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		app.call("Capture", "captureImage", "[{\"limit\":1}]");
		// Gates.started skips the permission request intents, so this is the capture intent
		// itself.
		Intent request = Gates.started(shadowOf(app.activity));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		File photo = new File(app.activity.getCacheDir(), "photo.jpg");
		// Three bytes are written so the reported size must be 3; lastModifiedDate is compared
		// with this same file.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// The result is delivered for the same request intent so the activity routes it to the
		// pending capture.
		shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		String message = app.messages();
		// indexOf("[{") + 1 points at the '{', so the text up to the last '}' is the first object
		// of the answered array, e.g. "... [{...}]" gives "{...}".
		JSONObject file = new JSONObject(message.substring(message.indexOf("[{") + 1, message.lastIndexOf('}') + 1));
		assertEquals("photo.jpg", file.getString("name"));
		assertEquals(Uri.fromFile(photo).toString(), file.getString("fullPath"));
		assertEquals("image/jpeg", file.getString("type"));
		assertEquals(3, file.getLong("size"));
		assertEquals(photo.lastModified(), file.getLong("lastModifiedDate"));
	}

	@Test
	public void answersNotSupportedWithoutData() throws Exception {
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		app.call("Capture", "captureAudio", "[]");
		// A RESULT_OK with an empty Intent carries no data URI, which the plugin answers as "Not
		// supported device".
		shadowOf(app.activity).receiveResult(Gates.started(shadowOf(app.activity)), Activity.RESULT_OK, new Intent());
		assertTrue(app.messages().contains("F09 Capture1 {\"code\":0,\"message\":\"Not supported device\"}"));
	}

	@Test
	public void gatesAskRefuseOrRun() throws Exception {
		// The predicate counts the base as run when the next started activity is the image capture
		// intent; the "capture" setting steers the gate.
		Gates.check(app, "Capture", "captureImage", "[]", Gates.setting(app, "capture"),
				(messages, started) -> started != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
		// captureAudio has its own "captureAudio" setting and is recognised by the record-sound
		// intent.
		Gates.check(app, "Capture", "captureAudio", "[]", Gates.setting(app, "captureAudio"),
				(messages, started) -> started != null && MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(started.getAction()));
	}
}
