/*
 * Parses a request laid out as major, minor and mode bytes, two-byte row and column counts, a kind
 * byte, three length-prefixed strings (label, title, content) and a trailing eight-byte value. It
 * also records the offset where that layout ends. Any parse failure resets the parsed fields after
 * mode to zero or null. Separately, it holds five settable extra bytes, the fourth starting as the
 * mode, which toExtraBytes returns together.
 */
package com.solvador.r2client.packet;

import com.solvador.r2client.util.R2ClientByteUtil;

public class RequestInfo {
	private byte major = 0x00;
	private byte minor = 0x00;
	private byte mode = 0x00;
	private short row = 0x0000;
	private short col = 0x0000;
	private byte kind = 0x00;
	private short llen = 0x0000;
	private String label = "";
	private short tlen = 0x0000;
	private String title = null;
	private short clen = 0x0000;
	private String content = null;
	private long ts = 0x0000;
	private int endoff = 0;
	
	public RequestInfo(byte[] info) {
		// These three reads sit outside the try, so an array shorter than three bytes throws from
		// the constructor instead of falling back.
		major = info[0];
		minor = info[1];
		mode = info[2];
		b4 = mode;
		
		try {
			row = R2ClientByteUtil.bytesToShort(new byte[] { info[3], info[4] });
			col = R2ClientByteUtil.bytesToShort(new byte[] { info[5], info[6] });
			kind = info[7];
			llen = R2ClientByteUtil.bytesToShort(new byte[] { info[8], info[9] });
			// Each string has a two-byte length before it, so the offset advances by that length
			// plus two. E.g. with llen 3, tlen 0 and clen 2: label at 10-12, tlen at 13-14, clen
			// at 15-16, content at 17-18, the eight-byte value at 19-26, and endoff 27.
			byte[] label = new byte[llen];
			int off = 10;
			for(int i=0;i<llen;i++,off++) label[i] = info[off];
			this.label = R2ClientByteUtil.bytesToString(label);
			tlen = R2ClientByteUtil.bytesToShort(new byte[] { info[off], info[off+1] });
			off += 2;
			byte[] title = new byte[tlen];
			for(int i=0;i<tlen;i++,off++) title[i] = info[off];
			this.title = R2ClientByteUtil.bytesToString(title);
			clen = R2ClientByteUtil.bytesToShort(new byte[] { info[off], info[off+1] });
			off += 2;
			byte[] content = new byte[clen];
			for(int i=0;i<clen;i++,off++) content[i] = info[off];
			this.content = R2ClientByteUtil.bytesToString(content);
			ts = R2ClientByteUtil.bytesToLong(new byte[] {
				info[off], info[off+1], info[off+2], info[off+3], info[off+4], info[off+5], info[off+6], info[off+7] });
			off += 8;
			endoff = off;
		}
		catch(Exception e) {
			// A short array or a negative length ends up here. major, minor and mode keep their
			// values and endoff stays 0. Inside this block, label names the field, so the label
			// becomes null rather than empty.
			row = 0x0000;
			col = 0x0000;
			kind = 0x00;
			llen = 0x0000;
			label = null;
			tlen = 0x0000;
			title = null;
			clen = 0x0000;
			content = null;
			ts = 0x0000;
		}
	}
	
	public final byte getMajor() { return major; }
	public final byte getMinor() { return minor; }
	public final byte getMode() { return mode; }
	public final short getRowCount() { return row; }
	public final short getColCount() { return col; }
	public final byte getKind() { return kind; }
	public final String getLabel() { return label; }
	public final short getTitleLength() { return tlen; }
	public final String getTitle() { return title; }
	public final String getBody() { return content; }
	public final long getTimestamp() { return ts; }
	/**
	 * The size of the file to follow, which the client sends in the trailing eight-byte field.
	 */
	public final long getFileSize() { return ts; }
	
	private byte b1; public final void setExtra1(byte b) { b1 = b; }
	private byte b2; public final void setExtra2(byte b) { b2 = b; }
	private byte b3; public final void setExtra3(byte b) { b3 = b; }
	private byte b4; public final void setExtra4(byte b) { b4 = b; }
	private byte b5; public final void setExtra5(byte b) { b5 = b; }
	
	public final byte[] toExtraBytes() {
		return new byte[] { b1, b2, b3, b4, b5 };
	}
	
	/**
	 * Index one past the last parsed byte; 0 after a failed parse.
	 */
	public final int getEndOffset() { return endoff; }
}
