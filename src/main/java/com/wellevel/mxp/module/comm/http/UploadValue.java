package com.wellevel.mxp.module.comm.http;

/**
 * A form value sent with an upload.
 */
public class UploadValue {
	/**
	 * Sent as a form field beside the uploaded file; both parts are kept as given.
	 */
	private final String key;
	private final String value;

	public UploadValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
