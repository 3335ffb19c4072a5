/*
 * Checks the orientation service through the bridge: each call answers success and leaves the
 * activity's requested orientation at the value shown, ending with the current rotation read back
 * as portrait.
 */
package com.solvador.command.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BOrientationTest {

	@Test
	public void turnsTheScreenAsAsked() throws Exception {
		AppBridge app = AppBridge.start();
		// A list of several orientations, landscape both ways and portrait up, is answered with
		// SCREEN_ORIENTATION_SENSOR.
		assertTrue(app.call("BOrientation", "fixedOrientationArray", "[[\"left\",\"right\",\"portraitup\"]]").contains("S01 BOrientation1 sOK"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.activity.getRequestedOrientation());
		// A single "right" fixes the screen to SCREEN_ORIENTATION_LANDSCAPE.
		assertTrue(app.call("BOrientation", "fixedOrientationString", "[\"right\"]").contains("S01 BOrientation2 sOK"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
		// FULL_SENSOR on Android; the host's ActivityInfo constants are not final, so the lookup by name falls back to SENSOR
		assertTrue(app.call("BOrientation", "autoRotateOrientation", "[]").contains("S01 BOrientation3 sOK"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.activity.getRequestedOrientation());
		// Following the system setting clears the request back to SCREEN_ORIENTATION_UNSPECIFIED.
		assertTrue(app.call("BOrientation", "followSystemSetting", "[]").contains("S01 BOrientation4 sOK"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());
		assertTrue(app.call("BOrientation", "getRotateOrientation", "[]").contains("S01 BOrientation5 sportrait"));
	}
}
