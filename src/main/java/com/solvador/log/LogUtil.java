package com.solvador.log;

import android.util.Log;
import android.webkit.WebView;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.profile.ProfileUtil;

import java.util.Locale;

/**
 * Engine logging: lines go to logcat when the console log allows them and to the file and
 * transaction logs through MxpLogger (never to the report server).
 *
 * Levels are on the android.util.Log scale, and a target keeps a category when its level is at
 * most getLogLevel(category): debug 3, info 4, warn 5, profile 6, error and fatal 7.
 * Level 6 is the profile mode (ProfileUtil.useProfile), so profile maps to Log.ERROR, which is
 * also what keeps ReportLogger from sending profile lines; error therefore ranks with fatal, so
 * level 6 keeps profile, error and fatal lines and error lines still reach the report server.
 */
public final class LogUtil {

	/** The level (and getLogLevel value) of the profile category. */
	public static final int PROFILE = 6;

	private LogUtil() {
	}

	/**
	 * Logs at the debug category.
	 */
	public static void log(String tag, String msg) {
		write("debug", tag, msg);
	}

	/**
	 * Logs String.valueOf(msg) at the debug category.
	 */
	public static void log(String tag, Object msg) {
		write("debug", tag, String.valueOf(msg));
	}

	/**
	 * Logs the throwable with its stack trace at the error category.
	 */
	public static void log(String tag, Throwable t) {
		// trim drops the trace's trailing line end.
		String trace = Log.getStackTraceString(t);
		// getStackTraceString gives "" for UnknownHostException chains.
		write("error", tag, trace.length() == 0 ? String.valueOf(t) : trace.trim());
	}

	private static void write(String category, String tag, String msg) {
		console(category, tag, msg);
		MxpLogger.getInstance().write(category, "[" + tag + "] " + msg, false);
	}

	/**
	 * Category name (any case) to level: verbose 2, debug 3, info 4, warn 5, profile 6, error 7,
	 * fatal 7; unknown names and null give Log.VERBOSE.
	 */
	public static int getLogLevel(String category) {
		// An unknown category gets level 2 and is kept only by targets at level 2 or below.
		if (category == null) {
			return Log.VERBOSE;
		}
		String name = category.trim().toLowerCase(Locale.ENGLISH);
		if (name.equals("debug")) {
			return Log.DEBUG;
		} else if (name.equals("info")) {
			return Log.INFO;
		} else if (name.equals("warn")) {
			return Log.WARN;
		} else if (name.equals("profile")) {
			return PROFILE;
		} else if (name.equals("error") || name.equals("fatal")) {
			return Log.ASSERT;
		}
		return Log.VERBOSE;
	}

	/**
	 * Whether a target at the given level keeps the category: profile lines only in the profile
	 * mode (level 6), others when the level is at most getLogLevel(category).
	 */
	static boolean allows(int targetLevel, String category) {
		// Profile lines are dropped at every other level, even lower ones: level 3 keeps debug to
		// fatal but not profile.
		if ("profile".equalsIgnoreCase(category)) {
			return targetLevel == PROFILE;
		}
		// At level 5, warn (5), error and fatal (7) are kept, and info (4) and debug (3) are
		// dropped.
		return targetLevel <= getLogLevel(category);
	}

	/**
	 * Prints to logcat when ConsoleLogUse and ConsoleLogLevel allow the category.
	 */
	static void console(String category, String tag, String msg) {
		if (!MxpBaseProperties.ConsoleLogUse || !allows(MxpBaseProperties.ConsoleLogLevel, category)) {
			return;
		}
		// error ranks as Log.ASSERT, but it is printed at Log.ERROR. Profile is printed as info,
		// and fatal stays at ASSERT.
		int priority = getLogLevel(category);
		if ("error".equalsIgnoreCase(category)) {
			priority = Log.ERROR;
		} else if ("profile".equalsIgnoreCase(category)) {
			priority = Log.INFO;
		}
		Log.println(priority, String.valueOf(tag), String.valueOf(msg));
	}

	/**
	 * Tells a loaded page the log setup as Mxp.logProperties, then switches page profiling on
	 * when it is in use (ProfileUtil.useProfile). Must run on the UI thread.
	 */
	public static void setLogProperties(WebView view) {
		if (view == null) {
			return;
		}
		// Only booleans and ints go in, so the text is a valid object literal without quoting.
		String props = "{consoleLogUse:" + MxpBaseProperties.ConsoleLogUse
				+ ",consoleLogLevel:" + MxpBaseProperties.ConsoleLogLevel
				+ ",fileLogUse:" + MxpBaseProperties.FileLogUse
				+ ",fileLogLevel:" + MxpBaseProperties.FileLogLevel
				+ ",transactionLogUse:" + MxpBaseProperties.TransactionLogUse
				+ ",transactionLogLevel:" + MxpBaseProperties.TransactionLogLevel + "}";
		// The try/catch keeps a page without Mxp from throwing.
		view.loadUrl("javascript:try{Mxp.logProperties=" + props + ";}catch(e){}");
		ProfileUtil.useProfile(view);
	}
}
