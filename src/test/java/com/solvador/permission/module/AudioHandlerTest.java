/*
 * Drives the Media service through the bridge: the first call asks for the microphone permission
 * and, once granted, a recording starts and stops and a sound plays to its end. Each step is
 * matched as a status message in the answers. The shared gate check covers asking, refusing and
 * running.
 */
package com.solvador.permission.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio through the bridge: a recording started and stopped, a sound played to its end, every
 * action behind the microphone permission gate.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioHandlerTest {

	private AppBridge app;

	@Before
	public void start() throws Exception {
		app = AppBridge.start();
	}

	/**
	 * Builds the status message the service sends; the tests match it as a whole.
	 */
	private static String status(String id, int type, int value) {
		return "{\"action\":\"status\",\"status\":{\"id\":\"" + id + "\",\"msgType\":" + type + ",\"value\":" + value + "}}";
	}

	@Test
	public void recordsAndPlays() throws Exception {
		// the page's first Media call asks for the microphone; the user grants it
		app.call("Media", "messageChannel", "[]");
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
				shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
		// The shared helper answers the pending permission request as granted.
		Gates.answer(app, true);
		File memo = new File(app.activity.getCacheDir(), "memo.m4a");
		// Starting answers status (1, 2) and stopping answers (1, 4).
		assertTrue(app.call("Media", "startRecordingAudio", "[\"r\",\"" + memo + "\"]").contains(status("r", 1, 2)));
		assertTrue(app.call("Media", "stopRecordingAudio", "[\"r\"]").contains(status("r", 1, 4)));

		// the device's decoder knows the sound as one second long
		File tone = new File(app.activity.getCacheDir(), "tone.wav");
		// One byte is enough for the file to exist; its length comes from the media info
		// registered below.
		Files.write(tone.toPath(), new byte[] { 0 });
		// Every file descriptor maps to the key "tone", so the player finds the one-second media
		// info registered under it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("tone"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		String played = app.call("Media", "startPlayingAudio", "[\"p\",\"" + tone + "\"]");
		// Playing answers (1, 2) and also (2, 1), the 1000 ms duration given as 1.
		assertTrue(played.contains(status("p", 1, 2)) && played.contains(status("p", 2, 1)));
		// Advancing the main looper by the sound's length lets playback complete, which sends (1,
		// 4).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(app.messages().contains(status("p", 1, 4)));
	}

	@Test
	public void gateAsksRefusesOrRuns() throws Exception {
		// The setter gives the gate helper control of the media permission setting, and the
		// predicate counts any Media success answer as the action having run.
		Gates.check(app, "Media", "startRecordingAudio", "[\"g\",\"g.m4a\"]",
				value -> MxpBaseProperties.mediaRequestUserPermission = value, (messages, started) -> messages.contains("S01 Media"));
	}
}
