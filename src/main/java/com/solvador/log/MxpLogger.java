package com.solvador.log;

import android.content.Context;
import android.util.Log;

import com.solvador.command.MxpBaseProperties;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.report.ReportLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Singleton behind the file and transaction logs. Each line is "&lt;time&gt; &lt;LEVEL&gt; message"
 * (time "yyyy-MM-dd HH:mm:ss.SSS", LEVEL the upper-case category). The file log goes to the "log"
 * event handlers of hybridapp.xml (FileLogUse); the transaction log goes to one file between
 * startTransactionLog and endTransactionLog (TransactionLogUse, TransactionLogLevel).
 * Its own failures go to logcat only, never back through LogUtil.
 */
public final class MxpLogger {

	private static final String TAG = "MxpLogger";
	private static final MxpLogger instance = new MxpLogger();

	private Context context;
	private volatile List<LogFileHandler> handlers = Collections.emptyList();
	private volatile LogFileHandler transaction;

	private MxpLogger() {
	}

	public static MxpLogger getInstance() {
		return instance;
	}

	/**
	 * Keeps the application context and, when FileLogUse, creates the "log" event handlers, each
	 * writing to "&lt;SimpleClassName&gt;_&lt;yyyyMMdd&gt;.log" under getExternalFilesDir(LogFileSavePath).
	 * A class that is missing or not a LogFileHandler is skipped. Calling it again replaces the
	 * handlers.
	 */
	public synchronized void init(Context context) {
		// Closing first lets a second init drop the old handlers and any open transaction log
		// before new ones are made; without it their files stay open.
		onDestroy();
		// The application context is kept so this singleton holds no activity. It falls back to
		// the given context when there is none.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (!MxpBaseProperties.FileLogUse) {
			return;
		}
		List<String> classes = null;
		// A configuration failure leaves classes null, so init ends with no handlers instead of
		// throwing.
		try {
			classes = ConfigurationHolder.getInstance(this.context).getEventClasses("log");
		} catch (Exception e) {
			Log.w(TAG, "no log handlers: " + e);
		}
		// getExternalFilesDir returns null when external storage is unavailable; then there are no
		// handlers.
		File dir = this.context.getExternalFilesDir(MxpBaseProperties.LogFileSavePath);
		if (classes == null || dir == null) {
			return;
		}
		// The day is fixed here, so each handler keeps its one file until init runs again.
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		List<LogFileHandler> list = new ArrayList<LogFileHandler>();
		for (String name : classes) {
			try {
				Class<?> cls = Class.forName(name);
				LogFileHandler handler = (LogFileHandler) cls.getDeclaredConstructor().newInstance();
				handler.open(new File(dir, cls.getSimpleName() + "_" + day + ".log"));
				list.add(handler);
			} catch (Exception e) {
				Log.w(TAG, "log handler " + name + " skipped: " + e);
			}
		}
		// The list is published whole through the volatile field, so write() iterates a finished
		// snapshot without locking.
		this.handlers = Collections.unmodifiableList(list);
	}

	/**
	 * Closes the handlers and any open transaction log; the context is kept.
	 */
	public synchronized void onDestroy() {
		for (LogFileHandler handler : handlers) {
			handler.close();
		}
		handlers = Collections.emptyList();
		if (transaction != null) {
			transaction.close();
			transaction = null;
		}
	}

	public void debug(String message) {
		log("debug", message);
	}

	public void info(String message) {
		log("info", message);
	}

	public void warn(String message) {
		log("warn", message);
	}

	public void error(String message) {
		log("error", message);
	}

	public void fatal(String message) {
		log("fatal", message);
	}

	/**
	 * Writes a bridge or page timing at the "profile" category; the message is the JSON array of
	 * the eight values (the form ProfileUtil.processProfile reads). Targets keep it only at level 6.
	 */
	public static void profile(String apptype, String layer, String name, String time, String callbackId,
			String service, String action, String args) {
		JSONArray data = new JSONArray(Arrays.asList(apptype, layer, name, time, callbackId, service, action, args));
		getInstance().log("profile", data.toString());
	}

	private void log(String category, String message) {
		LogUtil.console(category, TAG, message);
		write(category, message, true);
	}

	/**
	 * Formats the line and hands it to the handlers and the transaction log; with report, the bare
	 * message also goes to ReportLogger (which applies its own rules).
	 */
	void write(String category, String message, boolean report) {
		// A new SimpleDateFormat is made per call because SimpleDateFormat is not thread-safe and
		// write() is not synchronized. For example, category "warn" and message "x" give "<time>
		// WARN x".
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
				+ " " + category.toUpperCase(Locale.ENGLISH) + " " + message;

		// Profile lines reach the handlers only when FileLogLevel is LogUtil.PROFILE. Other
		// categories go to every handler, whatever FileLogLevel is.
		if (MxpBaseProperties.FileLogUse
				&& (!"profile".equals(category) || MxpBaseProperties.FileLogLevel == LogUtil.PROFILE)) {
			for (LogFileHandler handler : handlers) {
				// A handler answering false stops the handlers after it from seeing the line.
				if (!handler.onLogMessageWrite(line, category)) {
					break;
				}
			}
		}

		// The field is read once, so a concurrent endTransactionLog cannot null it between the
		// check and the write.
		LogFileHandler tx = transaction;
		if (tx != null && MxpBaseProperties.TransactionLogUse
				&& LogUtil.allows(MxpBaseProperties.TransactionLogLevel, category)) {
			try {
				tx.lwrite(line + "\n");
			} catch (IOException e) {
				Log.w(TAG, "transaction log: " + e);
			}
		}

		// The context is null before init; until then nothing goes to ReportLogger.
		Context ctx = context;
		if (report && ctx != null) {
			ReportLogger.log(ctx, message, category);
		}
	}

	/**
	 * @return true when the file existed and was removed
	 */
	public boolean removeLogFile(String path) {
		File file = new File(path);
		// This is false for a folder as well as for a missing file.
		return file.isFile() && file.delete();
	}

	/**
	 * @return the file's text (UTF-8), or null when it is missing or unreadable
	 */
	public String readLogFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// The whole file is held in memory.
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "read " + path + ": " + e);
			return null;
		}
	}

	/**
	 * @return the names of the files in the folder, sorted, or null when it is not a folder
	 */
	public JSONArray getLogFileList(String dirPath) {
		// listFiles returns null when the path is not a folder or cannot be listed.
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			if (file.isFile()) {
				names.add(file.getName());
			}
		}
		Collections.sort(names);
		return new JSONArray(names);
	}

	/**
	 * Opens "transaction_&lt;yyyyMMddHHmmssSSS&gt;.log" under getExternalFilesDir(LogTransactionSavePath).
	 *
	 * @return false when TransactionLogUse is off, init has not run, the file cannot be made, or a
	 *         transaction log is already open
	 */
	public synchronized boolean startTransactionLog() {
		if (!MxpBaseProperties.TransactionLogUse || context == null || transaction != null) {
			return false;
		}
		File dir = context.getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath);
		if (dir == null) {
			return false;
		}
		// The name carries a millisecond stamp, and only one transaction log is open at a time.
		String id = "transaction_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".log";
		// This handler accepts every line, but only its file and lwrite are used here.
		LogFileHandler tx = new LogFileHandler() {
			@Override
			public boolean onLogMessageWrite(String log, String level) {
				return true;
			}
		};
		File file = new File(dir, id);
		tx.open(file);
		try {
			// made now, so the id names a readable file even before the first line
			file.createNewFile();
		} catch (IOException e) {
			Log.w(TAG, "transaction log: " + e);
			return false;
		}
		transaction = tx;
		return true;
	}

	/**
	 * Closes the open transaction log.
	 *
	 * @return its file name (the id readLogFile and removeLogFile take under the transaction
	 *         folder), or "" when none was started
	 */
	public synchronized String endTransactionLog() {
		LogFileHandler tx = transaction;
		if (tx == null) {
			return "";
		}
		// The field is cleared before close, so a write() that starts after this no longer picks
		// the handler up.
		transaction = null;
		// This is the bare file name; callers add the transaction folder.
		String id = tx.getFile().getName();
		tx.close();
		return id;
	}
}
