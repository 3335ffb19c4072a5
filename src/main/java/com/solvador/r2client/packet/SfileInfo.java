package com.solvador.r2client.packet;

import com.solvador.log.LogUtil;
import com.solvador.r2client.util.R2ClientByteUtil;

import java.nio.ByteBuffer;

/**
 * Parses a 23-byte fixed header: version, kind and mode, width, height, an 8-byte timestamp,
 * count, total and a 4-byte size. The payload follows it.
 */
public final class SfileInfo {
	private byte f = 0x00;
	private byte k = 0x00;
	private byte m = 0x00;
	private short w = 0x0000;
	private short h = 0x0000;
	private long ts = 0x0000000000000000;
	private short c = 0x0000;
	private short fc = 0x0000;
	private int len = 0;
	private byte[] data = null;
	
	public SfileInfo(byte[] info) {
		f = info[0];
		k = info[1];
		m = info[2];
		
		try {
			w = R2ClientByteUtil.bytesToShort(new byte[] { info[3], info[4] });
			h = R2ClientByteUtil.bytesToShort(new byte[] { info[5], info[6] });
			ts = R2ClientByteUtil.bytesToLong(new byte[] {
					info[7], info[8], info[9], info[10], info[11], info[12], info[13], info[14] });
			c = R2ClientByteUtil.bytesToShort(new byte[] { info[15], info[16] });
			fc = R2ClientByteUtil.bytesToShort(new byte[] { info[17], info[18] });
			len = R2ClientByteUtil.bytesToInt(new byte[]{ info[19], info[20], info[21], info[22] });
			// The payload is everything after byte 23, whatever len says. An array of exactly 23
			// bytes gives an empty payload.
			data = new byte[info.length-23];
			System.arraycopy(info, 23, data, 0x00, info.length-23);
		}
		catch(Exception e) {
			w = 0x0000;
			h = 0x0000;
			ts = 0x0000000000000000;
			c = 0x0000;
			fc = 0x0000;
			len = 0;
			data = null;
			LogUtil.log("R2Client", ">>> R2ClientTxReflectSfileInfo rollbacked : " + e.getMessage());
		}
	}
	
	public final byte getVersion() { return f; }
	public final byte getKind() { return k; }
	public final short getWidth() { return w; }
	public final short getHeight() { return h; }
	public final short getCount() { return c; }
	public final short getTotal() { return fc; }
	public final int getSize() { return len; }
	public final byte[] getPayload() { return data; }
	
	private byte b1 = 0x00;
	public final void setTag1(byte b) { b1 = b; }
	private byte b2 = 0x00;
	public final void setTag2(byte b) { b2 = b; }
	private byte b3 = 0x00;
	public final void setTag3(byte b) { b3 = b; }
	public final byte[] toTagBytes() {
		byte[] header = null;
		header = new byte[] { b1, b2, b3 };
		return header;
	}
	
	/**
	 * The tag bytes, then mode, then the height as two big-endian bytes from ByteBuffer's default
	 * order, six bytes in all.
	 */
	public final byte[] toHeaderBytes() {
		byte[] header = null;
		byte[] hb = ByteBuffer.allocate(2).putShort(h).array();
		header = new byte[] { b1, b2, b3, m, hb[0], hb[1]};
		return header;
	}
}
