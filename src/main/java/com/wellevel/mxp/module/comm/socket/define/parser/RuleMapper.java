package com.wellevel.mxp.module.comm.socket.define.parser;

import com.wellevel.mxp.module.comm.socket.PacketField;
import com.wellevel.mxp.module.comm.socket.define.Decoder;
import com.wellevel.mxp.module.comm.socket.define.MappingRule;
import com.wellevel.mxp.module.comm.util.ByteConverter;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads mapping rules and maps a frame body to the JSON the page receives.
 */
public final class RuleMapper {
	private static final List<String> TYPES = Arrays.asList("byte", "short", "int", "long", "float", "double", "byte[]");

	private final DecoderFactory decoderFactory = DecoderFactory.create();

	public static RuleMapper create() {
		return new RuleMapper();
	}

	/**
	 * {name, fields:[{name, packetType, val, length, sizeField:{type}, encoding, dataType, endian,
	 * converter}]}, fields laid out as sendDataList sends them; null when the rule is bad.
	 */
	public MappingRule map(JSONObject item) {
		JSONArray items = item.optJSONArray("fields");
		if (items == null || items.length() == 0) {
			return null;
		}
		ArrayList<MappingRule.Field> fields = new ArrayList<MappingRule.Field>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject field = items.optJSONObject(i);
			if (field == null || !TYPES.contains(field.optString("packetType"))) {
				return null;
			}
			JSONObject sizeField = field.optJSONObject("sizeField");
			fields.add(new MappingRule.Field(field.optString("name"), new PacketField(field.optString("val"),
					field.optString("packetType"), field.optString("length"),
					sizeField != null ? sizeField.optString("type") : "", field.optString("encoding"),
					field.optString("dataType"), field.optString("endian")), field.optInt("converter", -1)));
		}
		return new MappingRule(item.optString("name"), fields);
	}

	/**
	 * Returns {message: rule name, data: {field: value}}, or null when the body does not fit the
	 * rule or a field differs from its val.
	 */
	public JSONObject apply(MappingRule rule, ArrayList<ArrayList<Decoder>> converterChains, byte[] data)
			throws IOException, DataFormatException, JSONException {
		if (data == null) {
			return null;
		}
		ByteBuffer bb = ByteBuffer.wrap(data);
		JSONObject values = new JSONObject();
		try {
			for (MappingRule.Field field : rule.fields) {
				PacketField layout = field.layout;
				bb.order("little".equals(layout.endian) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
				Object value;
				if (layout.packetType.equals("byte[]")) {
					int length = !layout.length.isEmpty() ? Integer.parseInt(layout.length)
							: !layout.sizeFieldType.isEmpty() ? readNumber(bb, layout.sizeFieldType).intValue()
							: bb.remaining();
					byte[] bytes = new byte[length];
					bb.get(bytes);
					if (field.converter >= 0) {
						for (Decoder decoder : converterChains.get(field.converter)) {
							bytes = decoderFactory.decode(decoder, bytes);
						}
					}
					value = layout.dataType.equals("hex") ? ByteConverter.toHexString(bytes, null)
							: new String(bytes, layout.encoding.isEmpty() ? "UTF-8" : layout.encoding)
									.replaceAll("\u0000+$", "");
				} else {
					value = readNumber(bb, layout.packetType);
				}
				if (!layout.val.isEmpty() && !matches(layout, value)) {
					return null;
				}
				values.put(field.name, value);
			}
		} catch (BufferUnderflowException | NegativeArraySizeException e) {
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("message", rule.name);
		json.put("data", values);
		return json;
	}

	private static Number readNumber(ByteBuffer bb, String type) {
		switch (type) {
		case "byte":
			return bb.get() & 0xff;
		case "short":
			return bb.getShort();
		case "int":
			return bb.getInt();
		case "long":
			return bb.getLong();
		case "float":
			return bb.getFloat();
		default:
			return bb.getDouble();
		}
	}

	private static boolean matches(PacketField layout, Object value) {
		if (value instanceof String) {
			return layout.val.equalsIgnoreCase((String) value);
		}
		if (value instanceof Float || value instanceof Double) {
			return Double.parseDouble(layout.val) == ((Number) value).doubleValue();
		}
		int radix = layout.dataType.equals("hex") ? 16 : layout.dataType.equals("octal") ? 8 : 10;
		return Long.parseLong(layout.val, radix) == ((Number) value).longValue();
	}
}
