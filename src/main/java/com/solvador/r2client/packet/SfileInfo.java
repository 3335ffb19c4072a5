/*
 * Parses a fixed 23-byte header and takes everything after it as payload. The header holds
 * version, kind and mode bytes, width, height, an eight-byte value, count, total and a four-byte
 * size. If parsing throws, the fields after mode are zeroed, the payload is null and the error is
 * logged. Three tag bytes set afterwards are returned by toTagBytes, and toHeaderBytes joins them
 * with the mode and height.
 */
package com.solvador.r2client.packet;

import com.solvador.log.LogUtil;
import com.solvador.r2client.util.R2ClientByteUtil;

import java.nio.ByteBuffer;

public final class SfileInfo {
	private byte version = 0x00;
	private byte kind = 0x00;
	private byte mode = 0x00;
	private short w = 0x0000;
	private short h = 0x0000;
	private long ts = 0x0000000000000000;
	private short count = 0x0000;
	private short total = 0x0000;
	private int size = 0;
	private byte[] data = null;
	
	public SfileInfo(byte[] info) {
		// These reads sit outside the try, so fewer than three bytes throws from the constructor,
		// while 3 to 22 bytes fall into the catch.
		version = info[0];
		kind = info[1];
		mode = info[2];
		
		try {
			w = R2ClientByteUtil.bytesToShort(new byte[] { info[3], info[4] });
			h = R2ClientByteUtil.bytesToShort(new byte[] { info[5], info[6] });
			ts = R2ClientByteUtil.bytesToLong(new byte[] {
					info[7], info[8], info[9], info[10], info[11], info[12], info[13], info[14] });
			count = R2ClientByteUtil.bytesToShort(new byte[] { info[15], info[16] });
			total = R2ClientByteUtil.bytesToShort(new byte[] { info[17], info[18] });
			size = R2ClientByteUtil.bytesToInt(new byte[]{ info[19], info[20], info[21], info[22] });
			// The payload is everything after byte 23, whatever size says. An array of exactly 23
			// bytes gives an empty payload.
			data = new byte[info.length-23];
			System.arraycopy(info, 23, data, 0x00, info.length-23);
		}
		catch(Exception e) {
			w = 0x0000;
			h = 0x0000;
			ts = 0x0000000000000000;
			count = 0x0000;
			total = 0x0000;
			size = 0;
			data = null;
			LogUtil.log("R2Client", ">>> R2ClientTxReflectSfileInfo rollbacked : " + e.getMessage());
		}
	}
	
	public final byte getVersion() { return version; }
	public final byte getKind() { return kind; }
	public final short getWidth() { return w; }
	public final short getHeight() { return h; }
	public final short getCount() { return count; }
	public final short getTotal() { return total; }
	public final int getSize() { return size; }
	public final byte[] getPayload() { return data; }
	
	private byte b1 = 0x00;
	public final void setTag1(byte b) { b1 = b; }
	private byte b2 = 0x00;
	public final void setTag2(byte b) { b2 = b; }
	private byte b3 = 0x00;
	public final void setTag3(byte b) { b3 = b; }
	public final byte[] toTagBytes() {
		return new byte[] { b1, b2, b3 };
	}
	
	public final byte[] toHeaderBytes() {
		// ByteBuffer writes big-endian by default, so a height of 0x0102 gives hb {0x01, 0x02}.
		// The result is six bytes: the three tags, the mode, then the height.
		byte[] hb = ByteBuffer.allocate(2).putShort(h).array();
		return new byte[] { b1, b2, b3, mode, hb[0], hb[1]};
	}
}
