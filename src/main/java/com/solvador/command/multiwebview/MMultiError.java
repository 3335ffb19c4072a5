/*
 * Fixed error list: each constant pairs a numeric code (100, 200 or 300) with a message, read
 * through getCode and getMessage.
 */
package com.solvador.command.multiwebview;

public enum MMultiError {
	INVALID_PARAMETER(100, "Invalid parameter."),
	NOT_FOUND_WEBVIEW(200, "Webview not found."),
	MALFORMED_URL(300, "Malformed URL.");

	private final int code;
	private final String message;

	MMultiError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final int getCode() { return this.code; }

	public final String getMessage() { return this.message; }
}
