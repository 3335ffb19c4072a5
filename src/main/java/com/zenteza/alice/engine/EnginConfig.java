/*
 * Holds app settings: the settings file name, section and flag keys as constants, and four flags
 * defaulting to true for orientation, debug and zoom, and false for capture.
 */
package com.zenteza.alice.engine;

public class EnginConfig {

	public static EnginConfig config;

	public final String SETTING_FILE = "setting.json";
	public final String APPCONTEXT_PLUGIN_CONFIG = "context";
	public final String WEBVIEW_PLUGIN_CONFIG = "webview";

	public final String IS_ORIENTATION = "orientation";
	private Boolean isOrientation = Boolean.valueOf(true);

	public final String IS_DEBUG_MODE = "debug";
	private Boolean isDebugMode = Boolean.valueOf(true);

	public final String IS_CAPTURE = "capture";
	/**
	 * A primitive, unlike the other flags, so getIsCapture never returns null.
	 */
	private boolean isCapture = false;

	public final String IS_WEBVIEW_ZOOM = "zoom";
	private Boolean isZoom = Boolean.valueOf(true);

	public Boolean getIsZoom() {
		return isZoom;
	}

	public void setIsZoom(Boolean isZoom) {
		this.isZoom = isZoom;
	}

	public Boolean getIsDebugMode() {
		return isDebugMode;
	}

	public void setIsDebugMode(Boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}

	public Boolean getIsOrientation() {
		return isOrientation;
	}

	public void setIsOrientation(Boolean isOrientation) {
		this.isOrientation = isOrientation;
	}

	public Boolean getIsCapture() {
		return isCapture;
	}

	public void setIsCapture(Boolean isCapture) {
		// Null and false both store false, while the other setters keep a null as given.
		this.isCapture = Boolean.TRUE.equals(isCapture);
	}

}
