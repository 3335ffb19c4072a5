/*
 * Checks the layout service through the bridge on a night-mode configuration: full screen and
 * hidden status bar set the window's fullscreen flag, and the dark mode query answers DARK.
 */
package com.solvador.command.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BMXPLayoutTest {

	/**
	 * The night qualifier is what makes getDarkModeStatus answer DARK.
	 */
	@Test
	@Config(qualifiers = "night")
	public void setsTheWindowAndTellsTheDarkMode() throws Exception {
		AppBridge app = AppBridge.start();
		try {
			assertTrue(app.call("BMXPLayout", "setFullScreen", "[true]").contains("S01 BMXPLayout1 sOK"));
			assertTrue(app.call("BMXPLayout", "setStatusBarHidden", "[true]").contains("S01 BMXPLayout2 sOK"));
			int flags = app.activity.getWindow().getAttributes().flags;
			assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
			assertTrue(app.call("BMXPLayout", "getDarkModeStatus", "[]").contains("S01 BMXPLayout3 sDARK"));
		} finally {
			// The helper's state is static, so it is turned off in finally to keep later tests
			// from starting in full screen.
			WindowFlagHelper.setFullScreen(false);
			WindowFlagHelper.setStatusBarHidden(false);
		}
	}
}
