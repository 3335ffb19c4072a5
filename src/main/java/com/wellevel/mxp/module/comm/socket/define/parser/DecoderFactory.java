/*
 * Turns the page's decoder specs into Decoder steps and runs one step on a byte array. build
 * checks each spec once and returns null for a bad one, so decode can pick its branch by type
 * alone. decode sends every type other than base64 and inflate to the AES branch.
 */
package com.wellevel.mxp.module.comm.socket.define.parser;

import android.util.Base64;

import com.wellevel.mxp.module.codec.ByteUtil;
import com.wellevel.mxp.module.comm.socket.define.Decoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Builds decoders from the page's specs and applies them.
 */
public final class DecoderFactory {

	public static DecoderFactory create() {
		return new DecoderFactory();
	}

	/**
	 * {type: "base64"|"inflate"|"aes", key (hex), iv (hex), transformation}; null
	 * when the spec is bad.
	 */
	public Decoder build(JSONObject item) {
		String type = item.optString("type");
		byte[] key = ByteUtil.hexToBytes(item.optString("key"));
		String transformation = item.optString("transformation", "AES/CBC/PKCS5Padding");
		try {
			switch (type) {
			case "base64":
			case "inflate":
				break;
			case "aes":
				// Called only so an unsupported transformation is rejected now, while the spec is
				// read, rather than at the first decode.
				Cipher.getInstance(transformation);
				// AES takes only 16-, 24- or 32-byte keys, so an empty or odd-length key hex fails
				// here.
				if (key.length != 16 && key.length != 24 && key.length != 32) {
					return null;
				}
				break;
			default:
				return null;
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
		return new Decoder(type, key, ByteUtil.hexToBytes(item.optString("iv")), transformation);
	}

	public byte[] decode(Decoder decoder, byte[] data) throws IOException, DataFormatException {
		switch (decoder.type) {
		case "base64":
			return Base64.decode(data, Base64.DEFAULT);
		case "inflate": {
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			try {
				while (!inflater.finished()) {
					int count = inflater.inflate(chunk);
					// A count of 0 while more input or a dictionary is needed means truncated
					// data, and without this check the loop would never end.
					if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						throw new DataFormatException("incomplete deflate data");
					}
					out.write(chunk, 0, count);
				}
			} finally {
				// Frees the inflater's native memory even when decoding throws.
				inflater.end();
			}
			return out.toByteArray();
		}
		default:
			try {
				Cipher cipher = Cipher.getInstance(decoder.transformation);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decoder.key, "AES"),
						decoder.iv.length > 0 ? new IvParameterSpec(decoder.iv) : null);
				return cipher.doFinal(data);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
	}
}
