package com.solvador.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Reading the shipped assets/hybridapp.xml: engine groups, plugin values and event listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlConfigurationTest {

	/**
	 * Each test reads the shipped hybridapp.xml, so changing that asset's values breaks these
	 * asserts.
	 */
	private final Configuration2 config = new XmlConfiguration(RuntimeEnvironment.getApplication());

	@Test
	public void readsEngineGroups() {
		assertTrue(config.hasEngine("page"));
		assertEquals("index.html", config.getEngineValue("page", "startPage"));
		// A missing key and a missing group both read as an empty string rather than null.
		assertEquals("", config.getEngineValue("page", "noSuchKey"));
		assertEquals("", config.getEngineValue("noSuchGroup", "startPage"));
	}

	@Test
	public void readsPluginValues() {
		assertTrue(config.hasPlugin("logger"));
		assertFalse(config.hasPlugin("noSuchPlugin"));
		assertEquals("true", config.getPluginValue("push", "enable"));
		assertEquals("", config.getPluginValue("noSuchPlugin", "enable"));
	}

	@Test
	public void listsEventListenersInPriorityOrder() {
		// Only the first two "app" listeners are pinned, so the file may list more after them.
		assertEquals(Arrays.asList("com.solvador.command.main.MainAppPlugin", "com.solvador.command.main.ReportAppPlugin"),
				config.getEventClasses("app").subList(0, 2));
		assertEquals(Arrays.asList("com.solvador.log.profile.ProfileLogFileHandler"), config.getEventClasses("log"));
		// Unlike the value getters, an unknown event gives null, not an empty list.
		assertNull(config.getEventClasses("noSuchEvent"));
	}
}
