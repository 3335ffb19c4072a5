package com.solvador.nativeapi.push;

/**
 * Receives the asynchronous answer of a push server request.
 */
public interface MXPPushPluginForBridgeCallbackIF {

	/** result tells success; the details are then read from the plugin's getResultData. */
	void sendResult(boolean result, String serverResponse);
}
