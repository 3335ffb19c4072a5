/*
 * Checks how log level names map to Android's log scale, how the profile file handler drops
 * messages below the configured file level, and how the logger's transaction log records lines
 * only at or above its level into a file named by the id it returns. The level and use switches
 * are static, so each test saves them first and restores them afterwards, and the logger singleton
 * is shut down between tests.
 */
package com.solvador.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.profile.ProfileLogFileHandler;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Level rules of LogUtil, ProfileLogFileHandler and the MxpLogger transaction log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Saved copies of the static switches the tests change.
	 */
	private boolean fileLogUse, transactionLogUse;
	private int fileLogLevel, transactionLogLevel;

	@Before
	public void save() {
		fileLogUse = MxpBaseProperties.FileLogUse;
		fileLogLevel = MxpBaseProperties.FileLogLevel;
		transactionLogUse = MxpBaseProperties.TransactionLogUse;
		transactionLogLevel = MxpBaseProperties.TransactionLogLevel;
	}

	@After
	public void restore() {
		// The logger is a singleton, so it is shut down before the next test initialises it again.
		MxpLogger.getInstance().onDestroy();
		MxpBaseProperties.FileLogUse = fileLogUse;
		MxpBaseProperties.FileLogLevel = fileLogLevel;
		MxpBaseProperties.TransactionLogUse = transactionLogUse;
		MxpBaseProperties.TransactionLogLevel = transactionLogLevel;
	}

	@Test
	public void categoriesMapToLogScale() {
		assertEquals(Log.VERBOSE, LogUtil.getLogLevel("verbose"));
		assertEquals(Log.DEBUG, LogUtil.getLogLevel("debug"));
		// Upper case maps the same as lower case, and unknown or null names fall back to VERBOSE.
		assertEquals(Log.INFO, LogUtil.getLogLevel("INFO"));
		assertEquals(Log.WARN, LogUtil.getLogLevel("warn"));
		// profile is level 6 (ProfileUtil.useProfile), which ReportLogger drops as Log.ERROR ...
		assertEquals(6, LogUtil.getLogLevel("profile"));
		assertEquals(Log.ERROR, LogUtil.getLogLevel("profile"));
		// ... so error must rank above it to still be reported
		assertNotEquals(Log.ERROR, LogUtil.getLogLevel("error"));
		assertEquals(Log.ASSERT, LogUtil.getLogLevel("error"));
		assertEquals(Log.ASSERT, LogUtil.getLogLevel("fatal"));
		assertEquals(Log.VERBOSE, LogUtil.getLogLevel("unknown"));
		assertEquals(Log.VERBOSE, LogUtil.getLogLevel(null));
	}

	@Test
	public void profileHandlerDropsBelowFileLevel() throws Exception {
		File file = new File(tmp.getRoot(), "p.log");
		LogFileHandler handler = new ProfileLogFileHandler();
		handler.open(file);

		MxpBaseProperties.FileLogLevel = Log.INFO;
		// At INFO (4), debug (3) is dropped while info (4) and error (7) are written.
		handler.onLogMessageWrite("d", "debug");
		handler.onLogMessageWrite("i", "info");
		handler.onLogMessageWrite("e", "error");
		// At 6, warn (5) is dropped while profile (6) and fatal (7) are written, giving the four
		// lines asserted below, each ended by a newline.
		MxpBaseProperties.FileLogLevel = 6;
		handler.onLogMessageWrite("w", "warn");
		handler.onLogMessageWrite("p", "profile");
		handler.onLogMessageWrite("f", "fatal");

		assertEquals("i\ne\np\nf\n", MxpLogger.getInstance().readLogFile(file.getPath()));
	}

	@Test
	public void transactionLogKeepsLinesAtItsLevel() {
		Context context = RuntimeEnvironment.getApplication();
		// Only the transaction log is on, at INFO, so no ordinary log file is written during the
		// test.
		MxpBaseProperties.FileLogUse = false;
		MxpBaseProperties.TransactionLogUse = true;
		MxpBaseProperties.TransactionLogLevel = Log.INFO;
		MxpLogger logger = MxpLogger.getInstance();
		logger.init(context);

		// Ending with no transaction open answers an empty id.
		assertEquals("", logger.endTransactionLog());
		assertTrue(logger.startTransactionLog());
		// A second start while one is open is refused.
		assertFalse(logger.startTransactionLog());
		logger.debug("hidden debug");
		logger.info("hello");
		MxpLogger.profile("2", "Native", "n", "0", "cb", "S", "a", "[]");
		// The id names the transaction's file in the transaction log folder of the app's external
		// files.
		String id = logger.endTransactionLog();

		File dir = context.getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath);
		String text = logger.readLogFile(new File(dir, id).getPath());
		// The file holds just the timestamped info line: neither the debug line nor the profile
		// call appears.
		assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO hello\n"));
		assertTrue(logger.getLogFileList(dir.getPath()).toString().contains(id));
		assertTrue(logger.removeLogFile(new File(dir, id).getPath()));
		// After removal, reading the file answers null.
		assertEquals(null, logger.readLogFile(new File(dir, id).getPath()));
	}
}
