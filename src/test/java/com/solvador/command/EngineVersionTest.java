/*
 * Checks that the engine version service, called through the bridge with a script version string
 * as its one argument, answers success carrying the version and build time it ships with.
 */
package com.solvador.command;

import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineVersionTest {

	@Test
	public void answersTheVersionItShipsWith() throws Exception {
		AppBridge app = AppBridge.start();
		assertTrue(app.call("EngineVersion", "getVersion", "[\"mxp.js 1.0\"]").contains("S01 EngineVersion1 s1.4.0(2026-12-13 00:00)"));
	}
}
