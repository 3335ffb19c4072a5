/*
 * Holds the first three bytes of a received header and builds a four-byte header from b1 to b4
 * through setters. The fourth byte starts as the received mode until setFourth replaces it.
 */
package com.solvador.r2client.packet;

public final class PacketHeader {
	private byte major = 0x00;
	private byte minor = 0x00;
	private byte mode = 0x00;
	
	public PacketHeader(byte[] bytes) {
		try {
			major = bytes[0];
			minor = bytes[1];
			mode = bytes[2];
			// Field initializers run before this body, whatever their place in the class, so the
			// later b4 declaration does not undo this copy.
			b4 = mode;
		}
		catch(Exception e) {
			major = 0x00;
			minor = 0x00;
			mode = 0x00;
		}
	}
	
	public final byte getMajor() { return major; }
	public final byte getMinor() { return minor; }
	public final byte getMode() { return mode; }
	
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
		return new byte[] { b1, b2, b3, b4 };
	}
}
