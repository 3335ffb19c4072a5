/*
 * Static helpers built on ByteBuffer that read from index 0 of the array, plus a UTF-8 decode.
 */
package com.solvador.r2client.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Conversions between big-endian byte arrays and primitive values.
 */
public class R2ClientByteUtil {

    public static int bytesToInt(byte[] pArrbBytes) {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(4);

        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        // More than 4 bytes makes put throw BufferOverflowException; with 3 bytes, flip sets the
        // limit to 3 and getInt throws BufferUnderflowException.
        byteBuffer.put(pArrbBytes);

        ((Buffer)byteBuffer).flip(); //need flip
        return byteBuffer.getInt();
    }

    public static short bytesToShort(byte[] pArrbBytes) {
        // wrap reads only the first 2 bytes and ignores any extra bytes, so {0x01, 0x00} gives
        // 256.
        return ByteBuffer.wrap(pArrbBytes).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    public static String bytesToString(byte[] pArrbBytes) {
        final Charset charset = Charset.forName("UTF-8");

        return new String(pArrbBytes, charset);
    }

    public static long bytesToLong(byte[] pArrbBytes) {
        // The first 8 bytes are read, and a shorter array throws BufferUnderflowException.
        return ByteBuffer.wrap(pArrbBytes).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    public static byte[] intToBytes(int pNValue) {
        // Always returns 4 bytes, so 256 becomes {0, 0, 1, 0}.
        return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(pNValue).array();
    }
}
