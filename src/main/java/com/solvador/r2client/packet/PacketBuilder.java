/*
 * Assembles an outgoing packet from an 8-byte lead and up to four blocks. The lead holds four
 * header bytes, then the four bytes that R2ClientByteUtil.intToBytes gives for the sequence. The
 * prefix, data, suffix and hash blocks follow in that order when they are not null. The
 * constructor copies the first three bytes of its argument, and the third also becomes the fourth
 * header byte. setSequence must be called before build for any sequence other than 0.
 */
package com.solvador.r2client.packet;

import com.solvador.r2client.util.R2ClientByteUtil;

public final class PacketBuilder {
	private byte major = 0x00;
	private byte minor = 0x00;
	private byte mode = 0x00;
	private byte b1 = 0x00;
	private byte b2 = 0x00;
	private byte b3 = 0x00;
	private byte b4 = 0x00;
	private int seq = 0;
	private byte[] prefix = new byte[2];
	private byte[] data = null;
	private byte[] suffix = new byte[2];
	private byte[] hash = null;
	
	/**
	 * An array shorter than three bytes, or null, throws before b4 is assigned. The catch then
	 * zeroes the first three fields, and b4 stays 0x00.
	 */
	public PacketBuilder(byte[] bytes) {
		try {
			major = bytes[0];
			minor = bytes[1];
			mode = bytes[2];
			b4 = mode;
		}
		catch(Exception e) {
			major = 0x00;
			minor = 0x00;
			mode = 0x00;
		}
	}
	public final void setSequence(int value) { seq = value; }
	
	public final byte[] build() {
		byte[] packet = null;
		byte[] header = new byte[] { b1, b2, b3, b4 };
		byte[] sequence = R2ClientByteUtil.intToBytes(seq);
		byte[] information = new byte[] { header[0], header[1], header[2], header[3], sequence[0], sequence[1], sequence[2], sequence[3] };
		
		// With both blocks present, e.g. 5 data bytes and a 4-byte hash, the length is 8+2+5+2+4 =
		// 21, and the blocks are copied one after another at increasing offsets.
		if(data != null && hash != null) {
			packet = new byte[8 + prefix.length + data.length + suffix.length + hash.length];
			System.arraycopy(information, 0x00, packet, 0, 8);
			System.arraycopy(prefix, 0x00, packet, 8, prefix.length);
			System.arraycopy(data, 0x00, packet, 8 + prefix.length, data.length);
			System.arraycopy(suffix, 0x00, packet, 8 + prefix.length + data.length, suffix.length);
			System.arraycopy(hash, 0x00, packet, 8 + prefix.length + data.length + suffix.length, hash.length);
			return packet;
		}
		if(data != null && hash == null) {
			packet = new byte[8 + prefix.length + data.length];
			System.arraycopy(information, 0x00, packet, 0, 8);
			System.arraycopy(prefix, 0x00, packet, 8, prefix.length);
			System.arraycopy(data, 0x00, packet, 8 + prefix.length, data.length);
			return packet;
		}
		// In this case the suffix starts right at offset 8, and the hash follows it.
		if(data == null && hash != null) {
			packet = new byte[8 + suffix.length + hash.length];
			System.arraycopy(suffix, 0x00, packet, 8, suffix.length);
			System.arraycopy(hash, 0x00, packet, 8 + suffix.length, hash.length);
			return packet;
		}
		else {
			// With neither block present, the 8-byte information array itself is returned.
			packet = information;
			return packet;
		}
	}
}
