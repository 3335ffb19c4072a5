package com.wellevel.mxp.module.comm.socket.define.parser;

import com.wellevel.mxp.module.codec.ByteUtil;
import com.wellevel.mxp.module.comm.socket.define.FrameHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Reads frame specs and cuts frame bodies out of the receive buffer.
 */
public final class FrameHeaderDecoder {

	public static FrameHeaderDecoder create() {
		return new FrameHeaderDecoder();
	}

	/**
	 * {magic (hex), size, lengthOffset, lengthType, bodySize, lengthIncludesHeader, endian}; null
	 * when the spec is bad.
	 */
	public FrameHeader parse(JSONObject item) {
		int size = item.optInt("size", -1);
		int lengthOffset = item.optInt("lengthOffset", 0);
		String lengthType = item.optString("lengthType");
		int width = lengthType.equals("byte") ? 1 : lengthType.equals("short") ? 2 : lengthType.equals("int") ? 4 : 0;
		if (size < 0 || lengthOffset < 0 || (width == 0 && !lengthType.isEmpty()) || lengthOffset + width > size) {
			return null;
		}
		return new FrameHeader(ByteUtil.hexToBytes(item.optString("magic")), size, lengthOffset, lengthType,
				item.optInt("bodySize", 0), item.optBoolean("lengthIncludesHeader"), item.optString("endian"));
	}

	/**
	 * Returns the body of the first whole frame in buf, or null while there is none; sets
	 * PacketHeader to where the frame lies.
	 */
	public byte[] decode(FrameHeader header, byte[] buf) {
		int start = indexOf(buf, header.magic);
		if (start < 0 || buf.length - start < header.size) {
			return null;
		}
		long bodySize = header.bodySize;
		if (!header.lengthType.isEmpty()) {
			ByteBuffer bb = ByteBuffer.wrap(buf, start + header.lengthOffset, header.size - header.lengthOffset)
					.order("little".equals(header.endian) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			bodySize = header.lengthType.equals("byte") ? bb.get() & 0xff
					: header.lengthType.equals("short") ? bb.getShort() & 0xffff : bb.getInt() & 0xffffffffL;
			if (header.lengthIncludesHeader) {
				bodySize -= header.size;
			}
		}
		int bodyStart = start + header.size;
		if (bodySize < 0 || buf.length - bodyStart < bodySize) {
			return null;
		}
		PacketHeader.setOffset(start);
		PacketHeader.frameEnd = bodyStart + (int) bodySize;
		return Arrays.copyOfRange(buf, bodyStart, PacketHeader.frameEnd);
	}

	private static int indexOf(byte[] buf, byte[] magic) {
		for (int i = 0; i + magic.length <= buf.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(buf, i, i + magic.length), magic)) {
				return i;
			}
		}
		return -1;
	}
}
