/*
 * Builds a throwaway zip in the layout of an app package, holding one English message XML under
 * assets/msg, and loads it through an AssetManager and a Resources object. An anonymous Activity
 * hands both to a MessageManager, which is then pointed at the file by base name, source folder
 * and locale. The test checks how the "@" fields in a message take the parameters passed after the
 * message id.
 */
package com.wellevel.mxp.module.message;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Messages read from an XML file in the assets of a package made by the test, since MessageManager
 * has no caller and the app ships no message file.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

	private static MessageManager managerWith(String xml) throws Exception {
		File apk = File.createTempFile("messages", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/msg/Messages_en.xml"));
			zip.write(xml.getBytes("UTF-8"));
		}
		AssetManager assets = AssetManager.class.newInstance();
		// addAssetPath is reached by reflection because it is not part of the public SDK; it makes
		// the temp zip's assets readable through this manager.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		Resources resources = new Resources(assets, new DisplayMetrics(), new Configuration());
		// Both overrides are needed so MessageManager reads the temp package and not the test
		// app's own assets.
		MessageManager manager = new MessageManager(new Activity() {
			@Override
			public Resources getResources() {
				return resources;
			}

			@Override
			public AssetManager getAssets() {
				return assets;
			}
		});
		// These three settings match the entry written above: folder msg, base name Messages,
		// locale en.
		manager.setBaseName("Messages");
		manager.setSource("msg", true);
		manager.setLocale("en");
		return manager;
	}

	@Test
	public void trailingParameterFieldsReceiveTheirParams() throws Exception {
		MessageManager manager = managerWith("<Root><M0001><message>@ and @@</message></M0001>"
				+ "<M0002><message>@</message></M0002></Root>");
		// Each "@" takes the next parameter in order: "Kim" fills the first, then "30" and "40"
		// fill "@@", giving "Kim and 3040".
		assertEquals("Kim and 3040", manager.getMessageWithParams("M0001", "Kim", "30", "40"));
		assertEquals("Kim", manager.getMessageWithParams("M0002", "Kim"));
	}
}
