/*
 * Wraps an InputStream as an OkHttp RequestBody with the given media type.
 */
package com.wellevel.mxp.module.comm.http;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A request body read once from a stream, such as a content Uri's.
 */
public final class InputStreamRequestBody {

	private InputStreamRequestBody() {
	}

	public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// Closing the source closes the stream, so the body can be written only once;
				// contentLength is not overridden, so OkHttp sees -1 (unknown).
				try (Source source = Okio.source(inputStream)) {
					sink.writeAll(source);
				}
			}
		};
	}
}
