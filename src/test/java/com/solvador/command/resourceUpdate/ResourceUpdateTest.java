/*
 * Runs the ResourceUpdate bridge actions against a StandInServer that serves patches built from
 * temporary folders. Setup writes two patch folders, which become versions 1 and 2, plus one plain
 * file that is not an encrypted patch. It then switches patches on, points patchServerUrl at the
 * server and clears the stored patch version. Applied patches are read back from www in the app's
 * files directory, and dialog() waits for the auto patch's dialogs. @After resets the static
 * MxpBaseProperties flags changed here.
 */
package com.solvador.command.resourceUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;
import com.solvador.util.PrefManager;

import java.io.File;
import java.nio.file.Files;

import kr.ac.zenbebex.kulhouse.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Resource patches made by the stand-in patch server from folders, through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {

	/**
	 * Gives each test fresh folders, which the rule removes afterwards.
	 */
	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	/**
	 * Captured when the test instance is built, before start() replaces it, and put back in
	 * restore().
	 */
	private final String patchServerUrl = MxpBaseProperties.patchServerUrl;
	private StandInServer server;
	private AppBridge app;

	@Before
	public void start() throws Exception {
		// Patch one has two files, index.html and js/app.js; patch two has only index.html.
		File one = folders.newFolder("one"), two = folders.newFolder("two"), notPatch = folders.newFile("app.apk");
		new File(one, "js").mkdir();
		Files.writeString(new File(one, "index.html").toPath(), "<title>patch one</title>");
		Files.writeString(new File(one, "js/app.js").toPath(), "var one;");
		Files.writeString(new File(two, "index.html").toPath(), "<title>patch two</title>");
		Files.writeString(notPatch.toPath(), "not an encrypted patch");
		// Port 0 picks a free port. The first two arguments set the app version and the app file,
		// and the two folders follow as the patches, one before two.
		server = StandInServer.start(0, "appVersion=1.4.1", "appFile=" + notPatch, one.getPath(), two.getPath());
		// Registers block counts for the data directory, so space queries there return these
		// figures under Robolectric.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		app = AppBridge.start();
		// Clears the stored version, so no patch counts as applied and both listed patches are
		// pending.
		PrefManager.getInstance(app.activity).putValue(PrefManager.PatchKey.currentPatchVersion.name(), null);
		MxpBaseProperties.useResourcePatch = true;
		MxpBaseProperties.patchServerUrl = server.url("/patch/info");
	}

	@After
	public void restore() {
		MxpBaseProperties.useResourcePatch = false;
		MxpBaseProperties.storageEnable = true;
		MxpBaseProperties.patchServerUrl = patchServerUrl;
		server.stop();
	}

	private String www(String name) throws Exception {
		// Patches are extracted into www under the files directory, not into the assets.
		return Files.readString(new File(app.activity.getFilesDir(), "www/" + name).toPath());
	}

	/** The dialog shown with the message (at most 10 s). */
	private AlertDialog dialog(String message) throws Exception {
		// Polls every 10 ms until ten seconds pass. Each pass reads the bridge's messages and
		// checks every shown dialog for a showing AlertDialog whose message matches exactly.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			app.messages();
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// String.valueOf turns a missing message into the text null instead of failing.
				if (dialog instanceof AlertDialog && dialog.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
					return (AlertDialog) dialog;
				}
			}
		}
		throw new AssertionError("no dialog: " + message);
	}

	@Test
	public void appliesTheListedPatchThenTheAutoPatchTheUserAccepts() throws Exception {
		String list = app.callAndAwait("ResourceUpdate", "retrievePatchList", "[{}]");
		// The answer's JSON starts at the first brace, after the callback prefix; patchCount comes
		// as the string "2".
		JSONObject patches = new JSONObject(list.substring(list.indexOf('{'))).getJSONObject("body").getJSONObject("appPatch");
		assertEquals("2", patches.getString("patchCount"));
		// Keeps only the first patch, so executePatch below applies version 1 alone and version 2
		// is left for the auto patch.
		patches.put("patchCount", 1).put("patchInformation", new JSONArray().put(patches.getJSONArray("patchInformation").get(0)));

		// onProgress is the callback name; progress calls come back in the answer as
		// JonProgress(...), first with status download and then with extract.
		String sent = app.callAndAwait("ResourceUpdate", "executePatch", "[\"onProgress\"," + patches + "]");
		assertTrue(sent.contains("JonProgress({\"appVersion\":\"1.4.1\",\"patchVersion\":\"1\",\"status\":\"download\""));
		// The slash in js/app.js arrives escaped as \/ in the JSON.
		assertTrue(sent.contains("\"status\":\"extract\",\"current\":{\"progress\":2,\"updateFileCount\":1,\"targetFileName\":\"js\\/app.js\"}"));
		// On success, the page's device.patchVersion is set to the applied version.
		assertTrue(sent.contains("Jdevice.patchVersion = 1;") && sent.contains("S01 ResourceUpdate2"));
		assertEquals("<title>patch one</title>", www("index.html"));
		assertEquals("var one;", www("js/app.js"));
		// The applied version is kept in preferences as the string 1.
		assertEquals("1", PrefManager.getInstance(app.activity).getValue(PrefManager.PatchKey.currentPatchVersion.name()));

		app.call("ResourceUpdate", "executeAutoPatch", "[]");
		// Only version 2 is left, so the dialog counts one update; pressing the positive button
		// starts it.
		dialog("1 update(s) are available. Apply them now?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the third call's answer. Progress for this patch comes as a resourceupdate
		// message event, because no callback name was given.
		sent = app.await("ResourceUpdate3");
		assertTrue(sent.contains("JMxp.fireMessageEvent('resourceupdate', {\"patchVersion\":\"2\",\"status\":\"extract\","));
		assertTrue(sent.contains("S01 ResourceUpdate3"));
		assertEquals("<title>patch two</title>", www("index.html"));
		// After the auto patch, the current app view is reloaded from the patched index.html in
		// the files directory.
		assertEquals("file://" + app.activity.getFilesDir() + "/www/index.html", shadowOf(app.activity.getAppView()).getLastLoadedUrl());
	}

	@Test
	public void refusesWhilePatchesAreOffOrStorageIsNot() throws Exception {
		MxpBaseProperties.useResourcePatch = false;
		// With patches off, each of the four actions answers 600.
		assertTrue(app.call("ResourceUpdate", "executeAutoPatch", "[]").contains("{\"code\":600,\"message\":\"Resource patches are not used.\"}"));
		assertTrue(app.call("ResourceUpdate", "executeAutoPatchUrl", "[\"x\"]").contains("{\"code\":600"));
		assertTrue(app.call("ResourceUpdate", "retrievePatchList", "[{}]").contains("{\"code\":600"));
		assertTrue(app.call("ResourceUpdate", "executePatch", "[\"cb\",{}]").contains("{\"code\":600"));
		MxpBaseProperties.useResourcePatch = true;
		// With storageEnable false, applying patches gives 700 while listing them still works;
		// ResourceUpdate7 is the seventh call.
		MxpBaseProperties.storageEnable = false;
		assertTrue(app.call("ResourceUpdate", "executePatch", "[\"cb\",{}]").contains("{\"code\":700,\"message\":\"Permission denied.\"}"));
		assertTrue(app.call("ResourceUpdate", "executeAutoPatch", "[]").contains("{\"code\":700"));
		assertTrue(app.callAndAwait("ResourceUpdate", "retrievePatchList", "[{}]").contains("S01 ResourceUpdate7"));
	}

	@Test
	public void answersWhenThereIsNoPatchServer() throws Exception {
		// With an empty URL, the failure dialog names it, which leaves nothing between "from" and
		// the period.
		MxpBaseProperties.patchServerUrl = "";
		app.call("ResourceUpdate", "executeAutoPatch", "[]");
		// Once the dialog is confirmed, callback 1 fails with 100.
		dialog("Could not get the patch information from .").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(app.messages().contains("F09 ResourceUpdate1 {\"code\":100"));

		// With the server stopped, its URL is refused. Both reqUrl and executeAutoPatchUrl give
		// the same failure, with the URL in the message and its slashes escaped as \/ by the JSON.
		server.stop();
		String url = server.url("/patch/info");
		assertTrue(app.callAndAwait("ResourceUpdate", "retrievePatchList", "[{\"reqUrl\":\"" + url + "\"}]").contains("{\"code\":100,\"message\":\"Could not get the patch information from " + url.replace("/", "\\/") + ".\"}"));
		assertTrue(app.callAndAwait("ResourceUpdate", "executeAutoPatchUrl", "[\"" + url + "\"]").contains("{\"code\":100,\"message\":\"Could not get the patch information from " + url.replace("/", "\\/") + ".\"}"));
	}

	@Test
	public void answersDownloadAndDecryptFailures() throws Exception {
		// One patch, version 9, whose patchUrl is filled in by String.format.
		String patch = "[\"cb\",{\"appVersion\":\"1.4.1\",\"patchCount\":1,\"patchInformation\":[{\"patchVersion\":\"9\",\"patchUrl\":\"%s\"}]}]";
		// The server holds only patches 1 and 2, so downloading 9 fails with 200. The app file
		// downloads but is plain text, so decrypting it fails with 301.
		assertTrue(app.callAndAwait("ResourceUpdate", "executePatch", String.format(patch, server.url("/patch/file/9"))).contains("F09 ResourceUpdate1 {\"code\":200,\"message\":\"Could not download the patch.\"}"));
		assertTrue(app.callAndAwait("ResourceUpdate", "executePatch", String.format(patch, server.url("/app/file"))).contains("F09 ResourceUpdate2 {\"code\":301,\"message\":\"Could not decrypt the patch.\"}"));
	}
}
