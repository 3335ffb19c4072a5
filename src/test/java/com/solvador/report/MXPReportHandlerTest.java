/*
 * Checks reporting to the local HTTP server that StandInServer starts, which answers
 * reportLevel=INFO. The destination is pointed at that server before the app starts. Start first
 * posts the device description to reportable.rest. Once MXPReportHandler.remoteReportEnabled turns
 * true, a warn line, a caught exception and an uncaught thread crash go to report.rest, while a
 * debug line does not. After each test the static destination and flag are restored and the server
 * stopped.
 */
package com.solvador.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import kr.ac.zenbebex.kulhouse.stubs.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reports to the report server (the stand-in) from the app's start on.
 */
@RunWith(RobolectricTestRunner.class)
public class MXPReportHandlerTest {

	private final String destination = MxpBaseProperties.destination;
	/**
	 * Port 0 lets the server take any free port; server.url then builds addresses on it.
	 */
	private final StandInServer server = StandInServer.start(0, "reportLevel=INFO");

	/**
	 * Declared only because the field initializer above can throw a checked exception, which Java
	 * then requires every constructor to declare.
	 */
	public MXPReportHandlerTest() throws Exception {
	}

	@After
	public void restore() {
		MxpBaseProperties.destination = destination;
		MXPReportHandler.remoteReportEnabled = false;
		server.stop();
	}

	/** What the server received, once a request contains the text (at most 10 s). */
	private String received(String text) throws Exception {
		// Polls every 10 ms until the text appears or 10 s pass, then returns the log either way,
		// so a missing text fails at the caller's assertion.
		for (long end = System.currentTimeMillis() + 10000; !server.received().toString().contains(text)
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
		}
		return server.received().toString();
	}

	@Test
	public void sendsTheDeviceThenReportsAtTheLevelTheServerAnswers() throws Exception {
		MxpBaseProperties.destination = server.url("/report");
		AppBridge app = AppBridge.start();
		assertTrue(received("reportable.rest").contains("POST /report/reportable.rest {\"appName\":\"KulHouse\",\"appId\":\"kr.ac.zenbebex.kulhouse\",\"model\":\"robolectric\""));
		// Waits up to 10 s for the level answer to enable remote reports before any log call is
		// made.
		for (long end = System.currentTimeMillis() + 10000; !MXPReportHandler.remoteReportEnabled && System.currentTimeMillis() < end; Thread.sleep(10)) {
		}

		app.call("Logger", "logDebug", "[\"below the level\"]");
		app.call("Logger", "logWarn", "[\"a warning\"]");
		assertTrue(received("a warning").contains("\"message\": \"<warn> a warning\""));
		// Argument [1] makes retrievePatchInfo end in a JSONException, which is reported with the
		// app id.
		app.call("BAppUpdate", "retrievePatchInfo", "[1]");
		assertTrue(received("[Exception] org.json.JSONException").contains("\"appId\": \"kr.ac.zenbebex.kulhouse\""));
		// Nothing catches this exception, so it goes to the thread's default handler, which posts
		// it to report.rest.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("not caught");
		});
		thread.start();
		thread.join();
		assertTrue(received("IllegalStateException: not caught").contains("POST /report/report.rest"));
		// The debug line, below the INFO level, was never posted.
		assertFalse(server.received().toString().contains("below the level"));
	}

	@Test
	public void handsAnUncaughtExceptionOnWhileExceptionsAreNotReported() {
		boolean exceptionReport = MxpBaseProperties.exceptionReport;
		Throwable crash = new IllegalStateException("not caught");
		Throwable[] handled = new Throwable[1];
		// With exceptionReport off, the reporter hands the same Throwable to the handler it wraps;
		// the flag is restored in finally.
		MxpBaseProperties.exceptionReport = false;
		try {
			new UncaughtExceptionReporter((thread, ex) -> handled[0] = ex, RuntimeEnvironment.getApplication())
					.uncaughtException(Thread.currentThread(), crash);
		} finally {
			MxpBaseProperties.exceptionReport = exceptionReport;
		}
		assertSame(crash, handled[0]);
	}
}
