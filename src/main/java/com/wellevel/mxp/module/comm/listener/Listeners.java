/*
 * Callback interfaces for the communication module: one reports a request's success or failure
 * with a context map, plus byte progress in both directions; one delivers a response as raw bytes,
 * JSON or progress; one reports a numbered status step with a message.
 */
package com.wellevel.mxp.module.comm.listener;

import java.util.HashMap;

import org.json.JSONObject;

public final class Listeners {
	public interface RequestCallback {
		public void requestFailed(HashMap<?, ?> context);
		public void requestSuccessed(HashMap<?, ?> context);
		/**
		 * Reports send progress: completedLength bytes out of totalLength; uniqueId is the id set
		 * on the request.
		 */
		public void requestSendDataSize(HashMap<?, ?> context, int uniqueId,
				int completedLength, int totalLength);
		/**
		 * Same contract as requestSendDataSize, but for bytes received.
		 */
		public void requestReceiveDataSize(HashMap<?, ?> context, int uniqueId,
				int completedLength, int totalLength);
	}

	public interface ResponseListener {
		public void onBytes(byte[] data);
		public void onProgress(int completedLength, int totalLength);
		public void onJson(JSONObject json);
	}

	public interface StatusListener {
		public void onStatus(int current, int total, String message);
	}
}
