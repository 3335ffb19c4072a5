package com.zenteza.alice.engine;

import static org.junit.Assert.assertEquals;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppContextPluginTest {

	@Test
	public void notesPhoneOrTabletAtAppStart() throws Exception {
		AppBridge.start();
		// 320 x 470 px at 160 dpi: the short side is 2 inches
		assertEquals(1, ShadowLog.getLogsForTag("EnginePlugin").stream().filter(log -> log.msg.equals("Phone :2.0")).count());
	}
}
