package com.wellevel.mxp.module.comm.socket.define.parser;

/**
 * Where the frame decoded last lies in the receive buffer.
 */
public final class PacketHeader {
	/** Bytes the frame took from the start of the buffer, bytes skipped before it included. */
	public static int frameEnd = 0;
	/** Where the frame starts in the buffer. */
	public static int offset = 0;

	public static void setOffset(int newOffset) {
		offset = newOffset;
	}
}
