/*
 * Static byte helpers for hex text, big-endian int and long encoding, reading 2- or 4-byte
 * integers in either byte order, and reversing arrays for little-endian data. Only a shared table
 * of lowercase hex digits is kept.
 */
package com.wellevel.mxp.module.comm.util;

import java.io.UnsupportedEncodingException;

public final class ByteConverter
{
	private static byte[] hexDigits = new byte[] {
		'0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'a', 'b',
		'c', 'd', 'e', 'f',
	};

	public static String toHexString(byte[] buf, String charset) throws UnsupportedEncodingException
	{
		if (charset == null) charset = "UTF-8";

		byte[] bb = new byte[buf.length * 2];
		for (int i = 0, offset = 0, length = buf.length; i < length; i++)
		{
			// Masking stops negative bytes from sign-extending; 0xAB gives 'a' then 'b', so the
			// output is twice the input length.
			bb[offset++] = hexDigits[(buf[i] & 0xff) >>> 4];
			bb[offset++] = hexDigits[buf[i] & 0x0f];
		}
		return new String(bb, charset);
	}

	public static byte[] intToBytes(int val)
	{
		byte[] b = new byte[4];

		b[0] = (byte) (val >> 24);
		b[1] = (byte) (val >> 16);
		b[2] = (byte) (val >> 8);
		b[3] = (byte) (val);

		return b;
	}

	public static int bytesToInt(byte[] b, String byteOrder)
	{
		int result = 0;
		// Any length other than 4 reads just the first two bytes; a 0- or 1-byte array throws.
		if (b.length == 4)
		{
			int byte0 = b[0] & 0xFF;
			int byte1 = b[1] & 0xFF;
			int byte2 = b[2] & 0xFF;
			int byte3 = b[3] & 0xFF;
			if (byteOrder == null) byteOrder = "big";
			if ("big".equals(byteOrder))
			{ //big endian
				// In big order, 0x00,0x00,0x01,0x02 gives 258; in little order the same bytes give
				// 0x02010000.
				result = ((byte0 << 24) + (byte1 << 16) + (byte2 << 8) + byte3);
			}
			else
			{ // little endian
				result = ((byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0);
			}
		}
		else
		{
			int byte0 = b[0] & 0xFF;
			int byte1 = b[1] & 0xFF;
			if (byteOrder == null) byteOrder = "big";
			if ("big".equals(byteOrder))
			{
				result = ((byte0 << 8) + byte1);
			}
			else
			{
				result = ((byte1 << 8) + byte0);
			}
		}
		return result;
	}

	public static byte[] reverseByteOrder(byte[] data, String byteOrder)
	{
		byte[] result = new byte[data.length];
		// Any order other than "big", null included, returns a reversed copy; "big" returns the
		// same array.
		if (!"big".equals(byteOrder))
		{
			for (int i = 0, len = result.length; i < len; i++)
			{
				result[i] = data[result.length - (i + 1)];
			}

			return result;
		}
		return data;
	}

	public static byte[] longToBytes(long x)
	{
		byte[] ba = new byte[8];
		ba[0] = (byte) ((x >>> 56) & 0xFF);
		ba[1] = (byte) ((x >>> 48) & 0xFF);
		ba[2] = (byte) ((x >>> 40) & 0xFF);
		ba[3] = (byte) ((x >>> 32) & 0xFF);
		ba[4] = (byte) ((x >>> 24) & 0xFF);
		ba[5] = (byte) ((x >>> 16) & 0xFF);
		ba[6] = (byte) ((x >>> 8) & 0xFF);
		ba[7] = (byte) (x & 0xFF);

		return ba;
	}
}
