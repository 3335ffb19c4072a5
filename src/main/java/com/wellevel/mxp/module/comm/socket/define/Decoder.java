package com.wellevel.mxp.module.comm.socket.define;

/**
 * One step of a decoder chain (setPacketParsing, setMessage): "base64", "inflate" or "aes"
 * (decrypt with key, iv and transformation).
 */
public final class Decoder {
	/**
	 * type decides which of key, iv and transformation are used; only "aes" reads them.
	 */
	public final String type;
	public final byte[] key;
	public final byte[] iv;
	public final String transformation;

	public Decoder(String type, byte[] key, byte[] iv, String transformation) {
		this.type = type;
		this.key = key;
		this.iv = iv;
		this.transformation = transformation;
	}
}
