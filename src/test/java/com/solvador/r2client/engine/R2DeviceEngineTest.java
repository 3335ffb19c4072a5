/*
 * Runs the live-reflect engine of a debuggable app over a real loopback socket, and drives the
 * debug overlay by touch. startDebuggable marks the app debuggable, gives the data directory free
 * space, starts the app and waits for the engine's first server thread to end. It then points the
 * engine at a free port, restarts it and connects. stop ends the thread and resets the static
 * R2DeviceEngineStatus flags. The tests write packets built by reflect and sfile, read exact reply
 * bytes, and idle the main looper wherever the engine shows dialogs or changes the window.
 */
package com.solvador.r2client.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solvador.AppBridge;
import com.solvador.command.MXPWebView;
import com.solvador.util.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The live-reflect engine and the debug overlay of a debuggable app, as its start brings them up.
 */
@RunWith(RobolectricTestRunner.class)
public class R2DeviceEngineTest {

	private AppBridge app;
	private R2DeviceEngine engine;
	private Socket socket;
	private DataInputStream in;

	@Before
	public void startDebuggable() throws Exception {
		// Set on the shared ApplicationInfo before AppBridge.start, so the start sees the app as
		// debuggable.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// 10000 blocks, all free and available, so space checks pass until a test lowers them.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
		R2DeviceEngineStatus.serverRunFlag = true;
		// The engine's own port is held while the app starts, so its first bind fails whoever has the
		// port; the engine then listens on a free port by its restart.
		ServerSocket held = null;
		try {
			held = new ServerSocket(50011);
		} catch (IOException busy) {
		}
		app = AppBridge.start();
		engine = R2DeviceEngineStatus.getR2ClientManager();
		// Waits for the thread field to be set, then join waits up to 5 s for the failed first run
		// to end.
		while (engine.runningThread == null) {
			Thread.sleep(10);
		}
		engine.runningThread.join(5000);
		if (held != null) {
			held.close();
		}
		// The probe socket closes before restart, leaving the port free for the engine to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			engine.SERVER_PORT = free.getLocalPort();
		}
		engine.restart();
		// Retries about 100 times, 20 ms apart, because the server may not be listening yet when
		// restart returns; the last failure is rethrown.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", engine.SERVER_PORT);
			} catch (IOException notYet) {
				if (i > 100) throw notYet;
				Thread.sleep(20);
			}
		}
		// Every read below fails after 5 s of silence instead of hanging the test.
		socket.setSoTimeout(5000);
		in = new DataInputStream(socket.getInputStream());
	}

	@After
	public void stop() throws Exception {
		R2DeviceEngineStatus.serverRunFlag = false;
		// Kept before stop, so the join waits on the thread that was actually running.
		Thread thread = engine.runningThread;
		engine.stop();
		thread.join(5000);
		// R2DeviceEngineStatus is static and outlives the test instance, so the manager and the
		// busy and dimming flags are reset here.
		R2DeviceEngineStatus.setR2ClientManager(null);
		R2DeviceEngineStatus.setIsBusy(false);
		R2DeviceEngineStatus.setDimmingOn(false);
	}

	@Test
	public void reflectsPushedFilesIntoTheFilesFolder() throws Exception {
		// Two requests come first; each reply is five fixed bytes followed by length-prefixed
		// strings that readString takes.
		send(bytes(0x11, 0, 0x22));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x22, 0), read(5));
		assertEquals("kr.ac.zenbebex.kulhouse", readString());
		assertEquals("KulHouse", readString());
		send(bytes(0x11, 0, 0x21));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x21, 0), read(5));
		assertEquals("kr.ac.zenbebex.kulhouse", readString());
		readString();

		// a batch of two files: one single chunk, one in two chunks
		send(reflect(0x11, 2, 1, 2, "js/a.js", 3));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x31, 0), read(5));
		// Once a batch starts, idling the looper shows the loading popup and dims the window to
		// alpha 0.5.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(engine.pwLoading.isShowing());
		assertEquals(0.5f, app.activity.getWindow().getAttributes().alpha, 0);
		// sfile(kind 2, 1 chunk, chunk 1, file 1 of 2) matches the reflect before it. Every chunk
		// gets three bytes back, and the last chunk of a file gets six more, hence nine here.
		send(sfile(2, 1, 1, 1, 2, "abc".getBytes()));
		assertArrayEquals(bytes(0x11, 2, 1, 0x11, 2, 0xC0, 0x41, 0, 2), read(9));
		// 6000 bytes of a to z repeating, sent as 4000 and then 2000, so the written file must
		// join both chunks in order.
		byte[] big = new byte[6000];
		for (int i = 0; i < big.length; i++) big[i] = (byte) ('a' + i % 26);
		send(reflect(0x11, 2, 2, 3, "big.txt", big.length));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x31, 0), read(5));
		// Chunk 1 of 2 of file 2 of 2, of kind 3 like its reflect; not being a file's last chunk,
		// it gets only three bytes back.
		send(sfile(3, 2, 1, 2, 2, java.util.Arrays.copyOfRange(big, 0, 4000)));
		assertArrayEquals(bytes(0x11, 3, 1), read(3));
		send(sfile(3, 2, 2, 2, 2, java.util.Arrays.copyOfRange(big, 4000, 6000)));
		assertArrayEquals(bytes(0x11, 3, 1, 0x11, 3, 0xC0, 0x41, 0, 2), read(9));
		File www = new File(app.activity.getFilesDir(), "www");
		assertEquals("abc", new String(Files.readAllBytes(new File(www, "js/a.js").toPath())));
		assertArrayEquals(big, Files.readAllBytes(new File(www, "big.txt").toPath()));
		// After the batch's last file, the window is back at full alpha and touchable.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.0f, app.activity.getWindow().getAttributes().alpha, 0);
		assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		// Kind 1 with size 0 on an existing path removes the file; no SFILE follows.
		send(reflect(0x11, 1, 1, 1, "js/a.js", 0));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x31, 0), read(5));
		assertFalse(new File(www, "js/a.js").exists());
		// The cancel gets a four-byte reply.
		send(bytes(0x11, 0, 0x32));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x32), read(4));
	}

	@Test
	public void answersProtocolErrors() throws Exception {
		// an SFILE with no pending request gets no answer: the next answer is the cancel's
		send(sfile(2, 1, 1, 1, 1, "x".getBytes()));
		send(bytes(0x11, 0, 0x32));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x32), read(4));

		// a bad header (major 0): the error reply, then the error packet with code 101
		send(reflect(0, 1, 1, 2, "a.js", 3));
		// Thirteen bytes: a five-byte reply, then an eight-byte error packet whose last four bytes
		// are the code as a big-endian int, 101.
		assertArrayEquals(bytes(0, 0, 0xC1, 0x31, 0, 0, 0, 0, 0x31, 0, 0, 0, 101), read(13));

		// busy until the error dialog is confirmed
		send(reflect(0x11, 1, 1, 2, "a.js", 3));
		// The reply ends in 0x10 instead of 0, and the engine stays busy until the dialog's
		// positive button is pressed.
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x31, 0x10), read(5));
		shadowOf(Looper.getMainLooper()).idle();
		dialog("R2 CLIENT EXCEPTION").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(R2DeviceEngineStatus.isBusy);

		// zero chunks: the failed completion, then the error packet with code 104
		send(reflect(0x11, 1, 1, 2, "a.js", 3));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x31, 0), read(5));
		// c is 0 while the request announced three bytes.
		send(sfile(2, 0, 1, 1, 1, "abc".getBytes()));
		assertArrayEquals(bytes(0x11, 2, 0xC1, 0x41, 0, 1, 0, 0, 0, 0x41, 0, 0, 0, 104), read(14));
	}

	@Test
	public void aFileFailedForSpaceLeavesNoBytesInTheNextFile() throws Exception {
		File data = Environment.getDataDirectory();
		// No free or available blocks, so there is no room for the six-byte file.
		ShadowStatFs.registerStats(data, 10000, 0, 0);
		send(reflect(0x11, 1, 1, 2, "full.txt", 6));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x31, 0), read(5));
		send(sfile(2, 2, 1, 1, 1, "xxx".getBytes()));
		// The first chunk is still acknowledged; the failure comes with the last one, carrying
		// code 202 in the final int.
		assertArrayEquals(bytes(0x11, 2, 1), read(3));
		send(sfile(2, 2, 2, 1, 1, "yyy".getBytes()));
		assertArrayEquals(bytes(0x11, 2, 1, 0x11, 2, 0xC1, 0x41, 0, 1, 0, 0, 0, 0x41, 0, 0, 0, 202), read(17));
		// The error dialog may not be showing yet, so the looper is idled and the dialog polled up
		// to about 500 times, 10 ms apart.
		for (int i = 0; ; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				dialog("R2 CLIENT EXCEPTION").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				break;
			} catch (AssertionError notYet) {
				if (i > 500) throw notYet;
				Thread.sleep(10);
			}
		}
		// Space is restored; the next six-byte file must hold only its own bytes, abcdef, with
		// nothing left from full.txt.
		ShadowStatFs.registerStats(data, 10000, 10000, 10000);

		send(reflect(0x11, 1, 1, 2, "b.txt", 6));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x31, 0), read(5));
		send(sfile(2, 2, 1, 1, 1, "abc".getBytes()));
		assertArrayEquals(bytes(0x11, 2, 1), read(3));
		send(sfile(2, 2, 2, 1, 1, "def".getBytes()));
		assertArrayEquals(bytes(0x11, 2, 1, 0x11, 2, 0xC0, 0x41, 0, 1), read(9));
		assertEquals("abcdef", new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "www/b.txt").toPath())));
	}

	@Test
	public void anEmptyFileThatCannotBeMadeIsAnError() throws Exception {
		// A plain file named lib stands where a folder is needed, so lib/empty.js cannot be made
		// and the engine answers code 201 at once, with no SFILE.
		File lib = new File(app.activity.getFilesDir(), "www/lib");
		lib.getParentFile().mkdirs();
		Files.write(lib.toPath(), "x".getBytes());
		send(reflect(0x11, 1, 1, 2, "lib/empty.js", 0));
		assertArrayEquals(bytes(0x11, 0, 0xC1, 0x31, 0, 0, 0, 0, 0x31, 0, 0, 0, 201), read(13));
	}

	@Test
	public void listensOnLoopbackOnlyAndFreesThePortOnStop() throws Exception {
		// Every non-loopback IPv4 address of the host must refuse the engine's port; a timeout
		// instead of a refusal surfaces as a test error.
		for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(net.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					try (Socket other = new Socket()) {
						other.connect(new InetSocketAddress(address, engine.SERVER_PORT), 2000);
						fail("reached over " + address);
					} catch (ConnectException refused) {
					}
				}
			}
		}

		// The engine still answers on loopback before it is stopped.
		send(bytes(0x11, 0, 0x32));
		assertArrayEquals(bytes(0x11, 0, 0xC0, 0x32), read(4));
		R2DeviceEngineStatus.serverRunFlag = false;
		engine.stop();
		engine.runningThread.join(5000);
		// Binding the same port succeeds only if stop released it; a port still in use makes this
		// constructor throw.
		new ServerSocket(engine.SERVER_PORT).close();
	}

	@Test
	public void overlayRefreshesAndInitializesToTheShippedWebFiles() throws Exception {
		MXPWebView view = app.activity.getAppView();
		File www = new File(app.activity.getFilesDir(), "www");
		new File(www, "js").mkdirs();
		// A stray file, a changed page and a stored patch version give the initialize action
		// something to undo.
		Files.write(new File(www, "js/stray.js").toPath(), "x".getBytes());
		Files.write(new File(www, "index.html").toPath(), "changed".getBytes());
		PrefManager.getInstance(app.activity).putValue(PrefManager.PatchKey.currentPatchVersion.name(), "7");

		// A right-to-left swipe opens the overlay popup; button 0 reloads the view once and closes
		// the popup.
		swipeLeft(view);
		assertTrue(DebugOverlay.getPopup().isShowing());
		tap(button(0));
		assertEquals(1, shadowOf(view).getReloadInvocations());
		assertFalse(DebugOverlay.getPopup().isShowing());

		swipeLeft(view);
		// Button 1 asks for confirmation in the R2 Initialize dialog; after confirming, the test
		// polls up to 500 times, 10 ms apart, for the activity to finish.
		tap(button(1));
		dialog("R2 Initialize").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 500 && !app.activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(app.activity.isFinishing());
		// The stray file is gone, the page matches the shipped asset byte for byte, and the patch
		// version is back to "0".
		assertFalse(new File(www, "js/stray.js").exists());
		assertArrayEquals(readAll(app.activity.getAssets().open("www/index.html")),
				Files.readAllBytes(new File(www, "index.html").toPath()));
		assertEquals("0", PrefManager.getInstance(app.activity).getValue(PrefManager.PatchKey.currentPatchVersion.name()));
	}

	/** A fling from the right edge to the left, as a finger makes it. */
	private void swipeLeft(MXPWebView view) {
		// Starts 10 px from the right edge and moves 190 px left within 40 ms, at a fixed height
		// of 200.
		int right = app.activity.getResources().getDisplayMetrics().widthPixels;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right - 10, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, right - 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, right - 200, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The icon of the overlay's n-th button (refresh, initialize). */
	private static android.view.View button(int n) {
		ViewGroup container = (ViewGroup) DebugOverlay.getPopup().getContentView();
		// Follows a fixed view tree: the content's second child, its first child holding one group
		// per button, and each group's first child being the icon.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) container.getChildAt(1)).getChildAt(0);
		return ((ViewGroup) buttons.getChildAt(n)).getChildAt(0);
	}

	private static void tap(android.view.View icon) {
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at (1, 1), inside the icon, make a tap.
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The showing dialog of that title. */
	private static AlertDialog dialog(String title) {
		// Only dialogs still showing count, so a dismissed dialog with the same title is skipped;
		// finding none throws AssertionError, which the polling loops catch.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no dialog " + title);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		// Each int is narrowed to its low byte, so 0xC0 becomes -64 in the array.
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}

	/** REQ_REFLECT of file path in folder www of a batch of row files, col being this one. */
	private static byte[] reflect(int major, int row, int col, int kind, String path, long size) throws IOException {
		// Layout: three header bytes, row and col as big-endian shorts, kind as one byte, three
		// strings each prefixed by a short byte length, then size as an eight-byte long. "js/a.js"
		// with size 3 thus makes a 40-byte packet.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.write(bytes(major, 0, 0x31));
		out.writeShort(row);
		out.writeShort(col);
		out.writeByte(kind);
		for (String s : new String[] { "KulHouse", "www", path }) {
			byte[] text = s.getBytes(StandardCharsets.UTF_8);
			out.writeShort(text.length);
			out.write(text);
		}
		out.writeLong(size);
		return b.toByteArray();
	}

	/** TX_REFLECT_SFILE of a kind: chunk fc of c of file w of a batch of h files. */
	private static byte[] sfile(int kind, int c, int fc, int w, int h, byte[] payload) throws IOException {
		// Layout: three header bytes, w and h as shorts, an eight-byte zero, c and fc as shorts,
		// the payload length as an int, then the payload; "abc" thus makes a 26-byte packet.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.write(bytes(0x11, kind, 0x41));
		out.writeShort(w);
		out.writeShort(h);
		out.writeLong(0);
		out.writeShort(c);
		out.writeShort(fc);
		out.writeInt(payload.length);
		out.write(payload);
		return b.toByteArray();
	}

	private void send(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
	}

	/**
	 * readFully blocks until n bytes arrive; the 5 s timeout or a closed stream ends it with an
	 * exception.
	 */
	private byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private String readString() throws IOException {
		// The two-byte unsigned length comes first, then exactly that many bytes, decoded as
		// UTF-8.
		return new String(read(in.readUnsignedShort()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream input) throws IOException {
		try (InputStream stream = input) {
			return stream.readAllBytes();
		}
	}
}
