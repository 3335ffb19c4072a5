package com.zenteza.alice.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solvador.AppBridge;
import com.zenteza.alice.Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppContextPluginTest {

	@Test
	public void notesPhoneOrTabletAtAppStart() throws Exception {
		// Start-up must log "Phone :2.0" exactly once under the tag EnginePlugin.
		AppBridge.start();
		// 320 x 470 px at 160 dpi: the short side is 2 inches
		assertEquals(1, ShadowLog.getLogsForTag("EnginePlugin").stream().filter(log -> log.msg.equals("Phone :2.0")).count());
	}

	@Test
	public void readsTheSettingsOfFilesWww() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File setting = new File(context.getFilesDir(), "www/setting.json");
		// A fresh files directory has no www folder, so it is created before writing.
		setting.getParentFile().mkdirs();
		Files.write(setting.toPath(), "{\"context\":{\"orientation\":true}}".getBytes());
		// Util.readText takes a file name and a key. It reads files/www/setting.json and returns
		// the object under "context".
		assertEquals(true, Util.readText(context, "setting.json", "context").getBoolean("orientation"));
	}
}
