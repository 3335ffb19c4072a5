/*
 * Checks how XmlConfiguration reads hybridapp.xml. The default config comes from the application's
 * shipped assets. withConfig writes a zip with one entry, adds it as an asset path to a fresh
 * AssetManager, and wraps the application so getAssets returns only that file. Unknown groups,
 * keys or plugins give an empty string, and unknown events give null.
 */
package com.solvador.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	/**
	 * Built from the shipped assets for each test instance; tests that need other contents build
	 * their own from withConfig.
	 */
	private final Configuration config = new XmlConfiguration(RuntimeEnvironment.getApplication());

	/** A context whose assets hold only the given hybridapp.xml. */
	private ContextWrapper withConfig(String xml) throws Exception {
		// TemporaryFolder deletes this file after each test, so every call gets its own archive.
		File apk = folders.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry("assets/hybridapp.xml"));
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		// The no-argument constructor and addAssetPath are reached by reflection; the zip is laid
		// out like an APK, so the entry sits under assets/.
		AssetManager assets = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		// Only getAssets is overridden; every other call still goes to the application.
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	@Test
	public void readsEngineGroups() {
		assertTrue(config.hasEngine("page"));
		assertEquals("index.html", config.getEngineValue("page", "startPage"));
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
	public void listsEventListenersInPriorityOrder() throws Exception {
		// Only the first two listeners are compared, so the shipped file may list more after them.
		assertEquals(Arrays.asList("com.solvador.command.main.MainAppPlugin", "com.solvador.command.main.ReportAppPlugin"),
				config.getEventClasses("app").subList(0, 2));
		assertEquals(Arrays.asList("com.solvador.log.profile.ProfileLogFileHandler"), config.getEventClasses("log"));
		assertNull(config.getEventClasses("noSuchEvent"));

		// Priorities 10 and 9 are listed in that order. Compared as text, "10" would come first,
		// so the expected order Nine, Ten requires a numeric compare.
		Configuration numbered = new XmlConfiguration(withConfig("<mxp><plugins><listener>"
				+ "<plugin event=\"app\" priority=\"10\"><name>ten</name><class>Ten</class></plugin>"
				+ "<plugin event=\"app\" priority=\"9\"><name>nine</name><class>Nine</class></plugin>"
				+ "</listener></plugins></mxp>"));
		assertEquals(Arrays.asList("Nine", "Ten"), numbered.getEventClasses("app"));
	}

	@Test
	public void readsAFileWithoutAPluginGroupOrWithoutPlugins() throws Exception {
		// A plugins group holding only a hybrid section, with no listener group: plugin lookups
		// must still work.
		Configuration hybridOnly = new XmlConfiguration(withConfig(
				"<mxp><plugins><hybrid><push><name>push</name><enable>true</enable></push></hybrid></plugins></mxp>"));
		assertTrue(hybridOnly.hasPlugin("push"));
		assertFalse(hybridOnly.hasPlugin("noSuchPlugin"));
		assertEquals("true", hybridOnly.getPluginValue("push", "enable"));
		assertEquals("", hybridOnly.getPluginValue("noSuchPlugin", "enable"));

		// With no plugins element at all, hasPlugin is false and getEventClasses gives null.
		Configuration noPlugins = new XmlConfiguration(withConfig("<mxp><engine/></mxp>"));
		assertFalse(noPlugins.hasPlugin("push"));
		assertNull(noPlugins.getEventClasses("app"));
	}
}
