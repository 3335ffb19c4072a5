/*
 * The location bridge's errors, each a numeric code from 1 to 5 with a fixed English message.
 */
package com.wellevel.mxp.module.lbs.bridge;

public enum LBSErr {
	UNAVAILABLE_SERVICE(1, "Location service is unavailable."),
	UNKNOWN_POSIOTION(2, "Unknown position."),
	NETWORK_FAIL(3, "Network failure."),
	UNKNOWN_ADDRESS(4, "Unknown address."),
	INVALID_PARAM(5, "Invalid parameter.");

	private final int code;
	private final String message;

	LBSErr(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final int getCode() { return this.code; }

	public final String getMessage() { return this.message; }
}
