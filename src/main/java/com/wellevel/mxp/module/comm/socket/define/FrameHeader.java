package com.wellevel.mxp.module.comm.socket.define;

/**
 * How a received frame is cut from the stream (setPacketSlice): optional start bytes, a header of
 * size bytes, and a body whose length is read from the header or fixed.
 */
public final class FrameHeader {
	/**
	 * Start bytes searched for in the stream; an empty array matches at the buffer's start.
	 */
	public final byte[] magic;
	/**
	 * Header length in bytes; the body starts this far after the magic's first byte.
	 */
	public final int size;
	/**
	 * Where the length field starts within the header; the field must end inside it.
	 */
	public final int lengthOffset;
	/** "byte", "short" or "int"; empty for a body of bodySize bytes. */
	public final String lengthType;
	public final int bodySize;
	/** The length field counts the header too. */
	public final boolean lengthIncludesHeader;
	public final String endian;

	public FrameHeader(byte[] magic, int size, int lengthOffset, String lengthType, int bodySize,
			boolean lengthIncludesHeader, String endian) {
		this.magic = magic;
		this.size = size;
		this.lengthOffset = lengthOffset;
		this.lengthType = lengthType;
		this.bodySize = bodySize;
		this.lengthIncludesHeader = lengthIncludesHeader;
		this.endian = endian;
	}
}
