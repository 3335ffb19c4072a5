/*
 * Checks the BBarcode bridge actions against the app's own encoder and scanner activities and an
 * HTTP barcode server. Before each test a JDK HttpServer serves the BarcodeHandler at /barcode on
 * a free loopback port. The ConfigurationHolder singleton is replaced by a proxy over the XML
 * configuration that points the barcode plugin's URLs at that port. Local encode and scan calls
 * return null and start an activity for result, which runStartedActivity builds, runs and answers;
 * remote encodes are awaited instead. Answer ids count up per test (BBarcode1, BBarcode2, ...),
 * one per call.
 */
package com.wellevel.mxp.module.barcode.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.solvador.AppBridge;
import com.solvador.ShadowPictureCamera;
import com.solvador.configuration.Configuration;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.configuration.XmlConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import kr.ac.zenbebex.kulhouse.stubs.BarcodeHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Barcodes through the bridge: the app's own encoder and scanner (its camera seeing the code) and
 * the barcode server, the stand-in BarcodeHandler on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPictureCamera.class)
public class BBarcodeTest {

	private HttpServer server;
	private AppBridge app;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/barcode", new BarcodeHandler());
		server.start();
		// hybridapp.xml's barcode server URLs, on the test server's port
		Configuration config = new XmlConfiguration(RuntimeEnvironment.getApplication());
		// Only getPluginValue with "barcode" as first argument is changed: ":8089/" in the
		// returned URL becomes the test server's port, and a URL without that text passes through
		// as is. Every other method is forwarded unchanged to the XML configuration.
		setConfiguration((Configuration) Proxy.newProxyInstance(Configuration.class.getClassLoader(), new Class<?>[] { Configuration.class },
				(proxy, method, args) -> method.getName().equals("getPluginValue") && "barcode".equals(args[0])
						? ((String) method.invoke(config, args)).replace(":8089/", ":" + server.getAddress().getPort() + "/")
						: method.invoke(config, args)));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		app = AppBridge.start();
	}

	@After
	public void stop() throws Exception {
		server.stop(0);
		// Resets the static field so the proxy bound to this test's stopped server does not stay
		// in place for later tests.
		setConfiguration(null);
	}

	private static void setConfiguration(Configuration config) throws Exception {
		// The holder's private static "instance" field is written by reflection, with null as the
		// target because the field is static.
		Field field = ConfigurationHolder.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, config);
	}

	/** Runs the app's own activity the plugin started, as Android does, and hands back its result. */
	private String runStartedActivity() throws Exception {
		// Takes the intent the plugin started for result, resolves it to the app's own activity
		// class through the package manager, and builds that activity with a copy of the intent.
		ShadowActivity.IntentForResult asked = shadowOf(app.activity).getNextStartedActivityForResult();
		ResolveInfo own = app.activity.getPackageManager().resolveActivity(asked.intent, 0);
		Activity activity = Robolectric.buildActivity(Class.forName(own.activityInfo.name).asSubclass(Activity.class), new Intent(asked.intent)).setup().get();
		// Called after setup so the scanner or encoder activity already exists when the shadow
		// camera produces its frame.
		ShadowPictureCamera.frame();
		// Hands the started activity's result code and intent back to the bridge activity, as
		// Android would on finish; the plugin's answer then shows up in messages().
		shadowOf(app.activity).receiveResult(asked.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		return app.messages();
	}

	/** What the page got until a message holds text. */
	private static void assertAnswer(String expected, String got) {
		// endsWith rather than equals because got can hold earlier messages before the answer.
		assertTrue(got, got != null && got.endsWith(expected));
	}

	@Test
	public void codesEncodedLocallyOrByTheServerScanBackToTheirText() throws Exception {
		File dir = new File(app.activity.getExternalFilesDir(null), "barcode");
		// A null return means the answer is not given at once; it comes when the started
		// activity's result is delivered.
		assertNull(app.call("BBarcode", "encode", "[2,\"hello\",\"Hello QR\"]"));
		assertAnswer("S01 BBarcode1 s" + new File(dir, "hello.png"), runStartedActivity());
		// The shadow camera is shown the image the encode just wrote, so the scan reads back its
		// text "Hello QR".
		ShadowPictureCamera.see(new File(dir, "hello.png"));
		assertNull(app.call("BBarcode", "scan", "[2]"));
		assertAnswer("S01 BBarcode2 sHello QR", runStartedActivity());

		assertNull(app.call("BBarcode", "remoteEncode", "[1,\"remote\",\"ABC-123\"]"));
		assertAnswer("S11 BBarcode3 s" + new File(dir, "remote.png"), app.await("BBarcode3"));
		ShadowPictureCamera.see(new File(dir, "remote.png"));
		// With useClipboard set, the scanned text must also land on the clipboard, which the next
		// line checks.
		assertNull(app.call("BBarcode", "runScanner", "[{type:1, header:{text:'Scan it', size:20}, content:{frameColor:'#FF0000'}, useClipboard:true}]"));
		assertAnswer("S01 BBarcode4 sABC-123", runStartedActivity());
		assertEquals("ABC-123", ((ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		assertAnswer("S01 BBarcode5 s", app.call("BBarcode", "deleteBarcodeFiles", "[]"));
		// deleteBarcodeFiles removes the barcode directory itself, not only the files inside it.
		assertFalse(dir.exists());
	}

	@Test
	public void serverFailuresAndFailedDownloadsAnswerAnError() throws Exception {
		File dir = new File(app.activity.getExternalFilesDir(null), "barcode");
		// A plain file where the barcode directory should be keeps the downloaded image from being
		// saved, and the call answers F09 error.
		assertTrue(dir.createNewFile());
		assertAnswer("F09 BBarcode1 serror", app.callAndAwait("BBarcode", "remoteEncode", "[2,\"qr\",\"text\"]"));

		assertTrue(dir.delete());
		// With the directory back, a type 1 request with non-ASCII text is still expected to
		// answer an error.
		assertAnswer("F09 BBarcode2 serror", app.callAndAwait("BBarcode", "remoteEncode", "[1,\"korean\",\"\uD55C\uAE00\"]"));

		// With the server stopped, the request itself fails and gets the same F09 error answer.
		server.stop(0);
		assertAnswer("F09 BBarcode3 serror", app.callAndAwait("BBarcode", "remoteEncode", "[2,\"qr\",\"text\"]"));
	}

	@Test
	public void badParametersAnswerAnError() throws Exception {
		// A string where scan expects a number fails JSON parsing and answers F08.
		assertAnswer("F08 BBarcode1 sJSON error", app.call("BBarcode", "scan", "[\"qr\"]"));
		// Answered directly from app.call, so a name holding "../" is refused before any request
		// is awaited.
		assertAnswer("F09 BBarcode2 serror", app.call("BBarcode", "remoteEncode", "[2,\"../qr\",\"text\"]"));
	}
}
