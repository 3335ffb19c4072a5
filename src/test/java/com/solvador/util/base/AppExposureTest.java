/*
 * Checks that AppExposure.addService binds a plugin class to a new service name, so the page can
 * call EngineVersion as "Version2".
 */
package com.solvador.util.base;

import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppExposureTest {

	@Test
	public void registersAPluginClassForThePage() throws Exception {
		AppBridge app = AppBridge.start();
		app.call("AppExposure", "addService", "[\"Version2\",\"com.solvador.command.EngineVersion\"]");
		assertTrue(app.call("Version2", "getVersion", "[\"mxp.js\"]").contains("S01 Version22 s1.4.0"));
	}
}
