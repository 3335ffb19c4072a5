/*
 * Loads the engine settings once into public static fields. The first getInstance call runs the
 * private constructor, which reads each setting through the value, flag and number helpers. Each
 * helper trims what the configuration holds and falls back to the field's current value when
 * nothing is set. Other code reads the fields directly, and changePagePath turns a page name into
 * the URL that is loaded. The setters change single fields afterwards; nothing stores these
 * changes.
 */
package com.solvador.command;

import android.content.Context;

import com.solvador.configuration.Configuration;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.util.UpdateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Engine settings, read once from the engine groups of assets/hybridapp.xml.
 */
public final class MxpBaseProperties {
	/**
	 * Holds the single instance. It stays null until the first getInstance call, and getInstance
	 * tests this null to decide whether the settings still have to be read.
	 */
	private static MxpBaseProperties instance = null;

	// page
	public static String startPage = "index.html";
	public static String errorPage = "";
	public static String splashEndpoint = "";
	public static String urlWhiteList = "";
	/**
	 * Starts as an empty list. The constructor replaces it with a list built by Arrays.asList,
	 * which has a fixed size, so callers can read it but not add to it.
	 */
	public static Iterable<String> externalOpenSchemeList = new ArrayList<String>();
	public static String userAgent = "";
	public static boolean enableKeepScreenOn = false;
	public static boolean enableEdgeToEdge = true;
	// app
	public static String appId = "";
	public static String deviceToken = "";
	public static boolean enableRooting = true;
	public static boolean storageEnable = true;
	public static boolean telephonyEnable = true;
	public static String telephonyRequestUserPermission = "";
	public static String mediaRequestUserPermission = "";
	// log
	public static boolean ConsoleLogUse = true;
	public static int ConsoleLogLevel = 2;
	public static boolean FileLogUse = false;
	public static int FileLogLevel = 4;
	public static String LogFileSavePath = "log";
	public static boolean TransactionLogUse = false;
	public static int TransactionLogLevel = 4;
	public static String LogTransactionSavePath = "transaction";
	// report
	public static boolean exceptionReport = false;
	public static boolean runtimeReport = false;
	public static String destination = "";
	// patch and servers
	public static boolean useResourcePatch = false;
	public static String patchServerUrl = "";
	public static String appPatchServerUrl = "";
	public static String pushServerURL = "";
	public static boolean allowedUntrustedCertificate = false;
	public static boolean verifyHostName = true;
	// loading overlay
	public static boolean loadingEnable = false;
	public static boolean loadingEnableKeyHandler = false;
	public static boolean loadingVisible = false;
	public static String loadingImages = "";
	public static String loadingText = "";
	public static int loadingAnimationInterval = 100;
	/**
	 * The default of -1 survives the reading: String.valueOf(-1f) gives "-1.0", and
	 * Float.parseFloat turns that back into -1.
	 */
	public static float loadingOpacity = -1;
	// notification channel
	public static String notificationChannelId = "mxp_channel";
	public static String notificationChannelName = "Notification";
	public static String notificationChannelDescription = "";
	public static String notificationChannelSound = "";
	public static int notificationChannelImportance = 3;
	public static boolean notificationChannelSetShowBadge = true;
	public static boolean forceWakeScreenOnLocalNotification = false;

	/**
	 * Set only by the constructor. Every helper below reads it, so none of them can run before the
	 * constructor has assigned it.
	 */
	private static Configuration config;

	private MxpBaseProperties(Context context) {
		// Must come first because every value, flag and number call below reads config.
		config = ConfigurationHolder.getInstance(context);
		startPage = value("page", "startPage", startPage);
		errorPage = value("page", "errorPage", errorPage);
		splashEndpoint = value("page", "splashEndpoint", splashEndpoint);
		urlWhiteList = value("page", "urlWhiteList", urlWhiteList);
		String schemes = value("page", "externalOpenSchemeList", "");
		// The outer spaces are already trimmed by value, and the split also removes spaces around
		// each comma: " tel , mailto,sms" gives [tel, mailto, sms]. The empty case is tested
		// separately because "".split would give a list holding one empty string.
		externalOpenSchemeList = schemes.length() == 0 ? new ArrayList<String>() : Arrays.asList(schemes.split("\\s*,\\s*"));
		userAgent = value("page", "userAgent", userAgent);
		enableKeepScreenOn = flag("page", "enableKeepScreenOn", enableKeepScreenOn);
		enableEdgeToEdge = flag("page", "enableEdgeToEdge", enableEdgeToEdge);

		// This default is the app's package name, not the field's initializer.
		appId = value("app", "appId", context.getPackageName());
		enableRooting = flag("app", "enableRooting", enableRooting);
		storageEnable = flag("app", "storageEnable", storageEnable);
		telephonyEnable = flag("app", "telephonyEnable", telephonyEnable);
		telephonyRequestUserPermission = value("app", "telephonyRequestUserPermission", telephonyRequestUserPermission);
		mediaRequestUserPermission = value("app", "mediaRequestUserPermission", mediaRequestUserPermission);

		ConsoleLogUse = flag("log", "ConsoleLogUse", ConsoleLogUse);
		ConsoleLogLevel = number("log", "ConsoleLogLevel", ConsoleLogLevel);
		FileLogUse = flag("log", "FileLogUse", FileLogUse);
		FileLogLevel = number("log", "FileLogLevel", FileLogLevel);
		LogFileSavePath = value("log", "LogFileSavePath", LogFileSavePath);
		TransactionLogUse = flag("log", "TransactionLogUse", TransactionLogUse);
		TransactionLogLevel = number("log", "TransactionLogLevel", TransactionLogLevel);
		LogTransactionSavePath = value("log", "LogTransactionSavePath", LogTransactionSavePath);

		exceptionReport = flag("report", "exceptionReport", exceptionReport);
		runtimeReport = flag("report", "runtimeReport", runtimeReport);
		destination = value("report", "destination", destination);

		useResourcePatch = flag("server", "useResourcePatch", useResourcePatch);
		patchServerUrl = value("server", "patchServerUrl", patchServerUrl);
		appPatchServerUrl = value("server", "appPatchServerUrl", appPatchServerUrl);
		pushServerURL = value("server", "pushServerURL", pushServerURL);
		allowedUntrustedCertificate = flag("server", "allowedUntrustedCertificate", allowedUntrustedCertificate);
		verifyHostName = flag("server", "verifyHostName", verifyHostName);

		loadingEnable = flag("loading", "enable", loadingEnable);
		loadingEnableKeyHandler = flag("loading", "enableKeyHandler", loadingEnableKeyHandler);
		loadingVisible = flag("loading", "visible", loadingVisible);
		loadingImages = value("loading", "images", loadingImages);
		loadingText = value("loading", "text", loadingText);
		loadingAnimationInterval = number("loading", "animationInterval", loadingAnimationInterval);
		// A configured opacity that is not a number makes Float.parseFloat throw
		// NumberFormatException out of the constructor, so instance stays null.
		loadingOpacity = Float.parseFloat(value("loading", "opacity", String.valueOf(loadingOpacity)));

		notificationChannelId = value("notification", "channelId", notificationChannelId);
		notificationChannelName = value("notification", "channelName", notificationChannelName);
		notificationChannelDescription = value("notification", "channelDescription", notificationChannelDescription);
		notificationChannelSound = value("notification", "channelSound", notificationChannelSound);
		notificationChannelImportance = number("notification", "channelImportance", notificationChannelImportance);
		notificationChannelSetShowBadge = flag("notification", "channelShowBadge", notificationChannelSetShowBadge);
		forceWakeScreenOnLocalNotification = flag("notification", "forceWakeScreen", forceWakeScreenOnLocalNotification);
	}

	/**
	 * Reads the settings on the first call; later calls keep them.
	 */
	public static synchronized MxpBaseProperties getInstance(Context context) {
		// The method is synchronized so two threads cannot both build the instance. Once the
		// instance exists, the context passed to later calls is ignored.
		if (instance == null) {
			instance = new MxpBaseProperties(context);
		}
		return instance;
	}

	private static String value(String group, String name, String defaultValue) {
		String value = config.getEngineValue(group, name);
		// A null, empty or all-space value counts as missing and gives the default. Anything else
		// comes back trimmed, so "  true " becomes "true".
		return (value == null || value.trim().length() == 0) ? defaultValue : value.trim();
	}

	private static boolean flag(String group, String name, boolean defaultValue) {
		// Boolean.parseBoolean gives true only for "true", ignoring case. A configured "yes" or
		// "1" therefore gives false, not the default.
		return Boolean.parseBoolean(value(group, name, String.valueOf(defaultValue)));
	}

	private static int number(String group, String name, int defaultValue) {
		// "12" gives 12. A configured value that is not an integer throws NumberFormatException
		// out of the constructor.
		return Integer.parseInt(value(group, name, String.valueOf(defaultValue)));
	}

	/**
	 * A page given by a relative path is found in the patched www folder of the app's files when
	 * resource patches or live reflect are on, else in the shipped assets; other URLs are kept.
	 */
	public static String changePagePath(String page) {
		if (page.startsWith("http://") || page.startsWith("https://") || page.startsWith("file://")) {
			return page;
		}
		if (useResourcePatch || R2DeviceEngineStatus.isDebuggable) {
			return "file://" + UpdateUtil.baseDir + File.separator + UpdateUtil.wwwDirName + File.separator + page;
		}
		return "file:///android_asset/www/" + page;
	}

	/**
	 * If a setter runs before the first getInstance, its value only works as the default: the
	 * constructor keeps it when the configuration has nothing for that key and overwrites it
	 * otherwise.
	 */
	public static void setErrorPage(String page) {
		errorPage = page;
	}

	public static void setConsoleLogLevel(int level) {
		ConsoleLogLevel = level;
	}

	public static void setFileLogLevel(int level) {
		FileLogLevel = level;
	}

	public static void setTransactionLogLevel(int level) {
		TransactionLogLevel = level;
	}

	public static void setLoadingImages(String images) {
		loadingImages = images;
	}

	public static void setLoadingAnimationInterval(int interval) {
		loadingAnimationInterval = interval;
	}

	public static void setLoadingText(String text) {
		loadingText = text;
	}

	public static void setLoadingVisible(boolean visible) {
		loadingVisible = visible;
	}

	public static void setLoadingOpacity(float opacity) {
		loadingOpacity = opacity;
	}

	public static void setLoadingEnableKeyHandler(boolean enable) {
		loadingEnableKeyHandler = enable;
	}
}
