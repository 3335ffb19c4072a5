package com.solvador.r2client.packet;

/**
 * Reads the first three bytes of a received header and keeps a separate four-byte outgoing header;
 * the mode byte seeds the fourth outgoing byte.
 */
public final class PacketHeader {
	private byte f = 0x00;
	private byte s = 0x00;
	private byte m = 0x00;
	
	public PacketHeader(byte[] bytes) {
		try {
			f = bytes[0];
			s = bytes[1];
			m = bytes[2];
			b4 = m;
		}
		catch(Exception e) {
			f = 0x00;
			s = 0x00;
			m = 0x00;
		}
	}
	
	public final byte getMajor() { return f; }
	public final byte getMinor() { return s; }
	public final byte getMode() { return m; }
	
	private byte b1 = 0x00;
	public final void setFirst(byte b) { b1 = b; }
	private byte b2 = 0x00;
	public final void setSecond(byte b) { b2 = b; }
	private byte b3 = 0x00;
	// the argument is ignored, the third byte is always 0xC0
	public final void setThird(byte b) { b3 = (byte)0xC0; }
	private byte b4 = 0x00;
	public final void setFourth(byte b) { b4 = b; }
	
	public final byte[] toBytes() {
		byte[] header = null;
		header = new byte[] { b1, b2, b3, b4 };
		return header;
	}
}
