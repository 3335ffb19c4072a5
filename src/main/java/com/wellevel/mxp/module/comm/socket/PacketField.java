package com.wellevel.mxp.module.comm.socket;

/**
 * One field of a packet the page sends with sendDataList: its value, type and layout.
 */
public final class PacketField {
	/**
	 * All parts are kept as the page gives them, as text; numbers such as length are parsed where
	 * the field is read.
	 */
	public final String val;
	public final String packetType;
	public final String length;
	public final String sizeFieldType;
	public final String encoding;
	public final String dataType;
	public final String endian;

	public PacketField(String val, String packetType, String length, String sizeFieldType, String encoding,
			String dataType, String endian) {
		this.val = val;
		this.packetType = packetType;
		this.length = length;
		this.sizeFieldType = sizeFieldType;
		this.encoding = encoding;
		this.dataType = dataType;
		this.endian = endian;
	}
}
