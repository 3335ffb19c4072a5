/*
 * Delegates type and length to the wrapped body. writeTo places a counting sink between the
 * wrapped body and OkHttp's sink, so each chunk written reports the running total against the full
 * length.
 */
package com.wellevel.mxp.module.comm.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and tells the listener how much of it has been written.
 */
public class ProgressRequestBody extends RequestBody {

	public interface ProgressListener {
		void onRequestProgress(int bytesWritten, int contentLength);
	}

	private final RequestBody body;
	private final ProgressListener listener;

	public ProgressRequestBody(RequestBody body, ProgressListener listener) {
		this.body = body;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return body.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return body.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// An unknown length (-1) reaches the listener as -1.
		final int contentLength = (int) contentLength();
		BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
			private long written = 0;

			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				written += byteCount;
				// Called once per chunk: for a 10000-byte body written as 8192 and 1808 bytes, the
				// listener gets 8192/10000, then 10000/10000.
				listener.onRequestProgress((int) written, contentLength);
			}
		});
		body.writeTo(progressSink);
		progressSink.flush();
	}
}
