/*
 * Drives the Logger plugin through AppBridge.call with JSON argument strings and checks the
 * callback text it returns. The static console, file and transaction levels are captured when the
 * test instance is made and written back after each test, so a level set in one test does not leak
 * into the next. Transaction logging covers the calls between startLog and endLog. File names
 * found in replies are passed back to readLogFile and removeLogFile.
 */
package com.solvador.log.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Logger service as the page calls it: lines written by level, then read back from the log files.
 */
@RunWith(RobolectricTestRunner.class)
public class BLoggerTest {

	/**
	 * Read at construction, before any test body runs; JUnit makes a new instance for each test.
	 */
	private final int[] levels = { MxpBaseProperties.ConsoleLogLevel, MxpBaseProperties.FileLogLevel, MxpBaseProperties.TransactionLogLevel };

	@After
	public void restore() {
		MxpBaseProperties.setConsoleLogLevel(levels[0]);
		MxpBaseProperties.setFileLogLevel(levels[1]);
		MxpBaseProperties.setTransactionLogLevel(levels[2]);
	}

	/**
	 * Returns the first match; the assertion message is the whole text, so a failure shows the
	 * reply that lacked the name.
	 */
	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(text, matcher.find());
		return matcher.group();
	}

	@Test
	public void writesByLevelAndReadsTheLogsBack() throws Exception {
		AppBridge app = AppBridge.start();
		// At level 4 the debug line is left out of the file log, while the info, error and warn
		// lines are written.
		app.call("Logger", "setLevel", "[4]");
		app.call("Logger", "logDebug", "[\"debug line\"]");
		app.call("Logger", "logINFO", "[\"info line\"]");
		app.call("Logger", "logError", "[\"error line\"]");
		assertTrue(app.call("Logger", "startLog", "[]").contains("S01 Logger5 sStart save transaction log message"));
		// Only this warn line, logged after startLog, reaches the transaction log; the error line
		// logged before it does not.
		app.call("Logger", "logWarn", "[\"warn line\"]");
		// endLog's reply names the transaction file, picked out by its digits pattern.
		String transaction = find("transaction_\\d+\\.log", app.call("Logger", "endLog", "[]"));

		String file = find("ProfileLogFileHandler_\\d+\\.log", app.call("Logger", "readEntries", "[]"));
		String log = app.call("Logger", "readLogFile", "[\"" + file + "\"]");
		assertTrue(log.contains(" INFO info line") && log.contains(" ERROR error line") && log.contains(" WARN warn line"));
		assertFalse(log.contains("debug line"));
		log = app.call("Logger", "readLogFile", "[\"" + transaction + "\"]");
		assertTrue(log.contains(" WARN warn line") && !log.contains("error line"));

		// After removal, the listing no longer names that file.
		assertTrue(app.call("Logger", "removeLogFile", "[\"" + transaction + "\"]").contains("S01 Logger11 sremoveLogFile"));
		assertFalse(app.call("Logger", "readEntries", "[]").contains(transaction));
	}

	@Test
	public void listsTheLogFilesWhenTheTransactionFolderCannotBeListed() throws Exception {
		AppBridge app = AppBridge.start();
		File transactions = app.activity.getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath);
		for (File file : transactions.listFiles()) {
			file.delete();
		}
		// A plain file now takes the folder's name, so the transaction folder cannot be listed;
		// readEntries must still answer with a list. The finally deletes that file whatever the
		// assertion's outcome.
		transactions.delete();
		transactions.createNewFile();
		try {
			assertTrue(app.call("Logger", "readEntries", "[]").contains("S01 Logger1 ["));
		} finally {
			transactions.delete();
		}
	}

	@Test
	public void refusesAnUnknownLogFileOrAnEndWithoutStart() throws Exception {
		AppBridge app = AppBridge.start();
		assertTrue(app.call("Logger", "readLogFile", "[\"nothing.log\"]").contains("F09 Logger1 sFile is not found"));
		// A relative path climbing with ../ gets the same not-found reply on its own callback id.
		assertTrue(app.call("Logger", "removeLogFile", "[\"../../nothing.log\"]").contains("F09 Logger2 sFile is not found"));
		assertTrue(app.call("Logger", "endLog", "[]").contains("F09 Logger3 sDid not call startLog"));
	}
}
