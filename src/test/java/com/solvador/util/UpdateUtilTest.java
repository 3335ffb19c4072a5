/*
 * Checks the app start with resource patching turned on. Before each test a temporary folder
 * holding a patched index.html is served by a StandInServer on a free port, and the app's patch
 * server URL is pointed at it. The stored patch version is cleared and patching is switched on.
 * After each test the static MxpBaseProperties settings are put back and the server is stopped.
 * Two tests start the app and check which page it loads and which version it records; the third
 * halves a zip and expects extraction to throw.
 */
package com.solvador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.ac.zenbebex.kulhouse.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start with resource patches on: the patch server (the stand-in) is asked first, then the page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	/**
	 * Read when the test instance is built, before patchesOn overwrites it, so restore can put the
	 * configured URL back; the field is static and would otherwise carry into later tests.
	 */
	private final String patchServerUrl = MxpBaseProperties.patchServerUrl;
	private StandInServer server;

	@Before
	public void patchesOn() throws Exception {
		File patch = folders.newFolder("patch");
		Files.writeString(new File(patch, "index.html").toPath(), "<title>patched</title>");
		// Port 0 lets the server take any free port; server.url then builds addresses from the
		// port it got.
		server = StandInServer.start(0, "ignoreConfirm=Y", patch.getPath());
		// Gives Robolectric's StatFs for the data directory 100000 total, free and available
		// blocks, so space queries on it report room.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		// Clearing the stored version makes each test start as if nothing was ever patched, which
		// is why the first test can expect "1" and the second null.
		PrefManager.getInstance(RuntimeEnvironment.getApplication()).putValue(PrefManager.PatchKey.currentPatchVersion.name(), null);
		MxpBaseProperties.useResourcePatch = true;
		MxpBaseProperties.patchServerUrl = server.url("/patch/info");
	}

	@After
	public void restore() {
		MxpBaseProperties.useResourcePatch = false;
		MxpBaseProperties.patchServerUrl = patchServerUrl;
		server.stop();
	}

	@Test
	public void appliesThePatchesThenLoadsThePatchedPage() throws Exception {
		AppBridge app = AppBridge.start();
		File page = new File(app.activity.getFilesDir(), "www/index.html");
		// The app view loads the copy under the files directory, not a packaged asset, so the
		// patched content is what the page shows.
		assertEquals("file://" + page, shadowOf(app.activity.getAppView()).getLastLoadedUrl());
		assertEquals("<title>patched</title>", Files.readString(page.toPath()));
		assertEquals("1", PrefManager.getInstance(app.activity).getValue(PrefManager.PatchKey.currentPatchVersion.name()));
	}

	@Test
	public void loadsThePageWhenThereIsNoPatchServer() throws Exception {
		// With the server stopped before the app starts, the patch request fails; the page still
		// loads from the files directory and no version is stored.
		server.stop();
		AppBridge app = AppBridge.start();
		assertEquals("file://" + app.activity.getFilesDir() + "/www/index.html", shadowOf(app.activity.getAppView()).getLastLoadedUrl());
		assertEquals(null, PrefManager.getInstance(app.activity).getValue(PrefManager.PatchKey.currentPatchVersion.name()));
	}

	@Test
	public void failsTheExtractionOfATruncatedPatch() throws Exception {
		File zip = folders.newFile("download_0.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("index.html"));
			out.write("<title>patched</title>".getBytes());
		}
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// Keeping only the first half of the bytes drops the zip's central directory, which sits
		// at the end of the file, so unzipAll has to fail with an IOException.
		Files.write(zip.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
		assertThrows(IOException.class, () -> new ZipExtractor().unzipAll(zip, folders.newFolder("www"), (current, total, name) -> {
		}));
	}
}
