/*
 * Holds the Cordova callback context and the names of the success and error callbacks for one
 * bridge call, read and written through plain getters and setters with no checks.
 */
package com.wellevel.mxp.module.comm.bridge;

import org.apache.cordova.CallbackContext;

public class CallBackManager {

	private CallbackContext callbackContext;
	private String action;
	private String successCallback;
	private String errorCallback;
	private String payload;
	private String message;

	/**
	 * Strings start empty rather than null, while the context stays null until setCallbackContext
	 * is called.
	 */
	public CallBackManager() {
		callbackContext = null;
		action = "";
		successCallback = "";
		errorCallback = "";
		payload = "";
		message = "";

	}

	public final CallbackContext getCallbackContext() {
		return callbackContext;
	}

	public final void setCallbackContext(CallbackContext ctx) {
		this.callbackContext = ctx;
	}

	public final String getSuccessCallback() {
		return successCallback;
	}

	public final void setSuccessCallback(String success) {
		this.successCallback = success;
	}

	public final String getErrorCallback() {
		return errorCallback;
	}

	public final void setErrorCallback(String error) {
		this.errorCallback = error;
	}

}
