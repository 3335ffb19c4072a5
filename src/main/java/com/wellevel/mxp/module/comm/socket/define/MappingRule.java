package com.wellevel.mxp.module.comm.socket.define;

import com.wellevel.mxp.module.comm.socket.PacketField;

import java.util.ArrayList;

/**
 * A message the page selects (setMessageSelector): its name and the fields a frame body is read
 * into, in order; a field with a val must hold that value for the rule to match.
 */
public final class MappingRule {

	/**
	 * One field in reading order, with its wire layout and an optional converter chain.
	 */
	public static final class Field {
		public final String name;
		public final PacketField layout;
		/** Index of the converter chain applied to a byte[] field, or -1. */
		public final int converter;

		public Field(String name, PacketField layout, int converter) {
			this.name = name;
			this.layout = layout;
			this.converter = converter;
		}
	}

	/**
	 * Put in the result's "message" so the page knows which rule matched.
	 */
	public final String name;
	/**
	 * Read front to back; a frame body that runs out before the last field does not match.
	 */
	public final ArrayList<Field> fields;

	public MappingRule(String name, ArrayList<Field> fields) {
		this.name = name;
		this.fields = fields;
	}
}
