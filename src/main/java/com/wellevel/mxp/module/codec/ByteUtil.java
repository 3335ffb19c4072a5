/*
 * Converts between byte arrays and hexadecimal text. One direction pads each byte to two
 * upper-case digits with an optional separator; the other strips non-hex characters and parses
 * digit pairs.
 */
package com.wellevel.mxp.module.codec;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.Locale;

public class ByteUtil {
    /**
     * Formats every byte of the array, with the gap placed before each byte.
     */
    public static String toHexString(byte[] bytes, String gap, boolean isUpperCase) {
        return toHexStringFormatted(bytes, 0, bytes.length, gap, false);
    }

    private static String toHexStringFormatted(byte[] bytes, int start, int length, String gap,
                                               boolean gapPerTwoBytes) {

        if (bytes == null)
            return "";
        if (gap == null)
            gap = "";

        int byteSeq = 0;
        StringBuffer sb = new StringBuffer();
        // Walks backwards and inserts at the front, so bytes end up in array order. Example:
        // {0x0A, 0xFF} with gap " " builds " 0a ff", which upper-casing and the final trim turn
        // into "0A FF".
        for (int i = length - 1; i >= 0; i--) {

            byteSeq++;

            int read = bytes[i] & 0xff;
            String readHex = Integer.toHexString(read);
            sb.insert(0, readHex);
            for (int j = readHex.length(); j < 2; j++)
                sb.insert(0, "0");

            if (!gapPerTwoBytes)
                sb.insert(0, gap);
            else if (gapPerTwoBytes && 2 == byteSeq)
                sb.insert(0, gap);
            if (2 == byteSeq)
                byteSeq = 0;
        }
        return sb.toString().toUpperCase(java.util.Locale.ENGLISH).trim();
    }

    public static byte[] hexToBytes(String hex) {

        if (hex == null || hex.length() <= 0)
            return new byte[0];

        hex = hex.toUpperCase(java.util.Locale.ENGLISH);

        StringBuffer sb = new StringBuffer();
        // Characters outside 0-9 and A-F are dropped after upper-casing, so "0a:ff" yields "0AFF".
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if ('0' <= c && c <= '9')
                sb.append(c);
            else if ('A' <= c && c <= 'F')
                sb.append(c);
        }

        // An odd digit count gets a leading zero: "ABC" becomes "0ABC" and parses to 0x0A, 0xBC.
        boolean isOdd = 0 != (((sb.length() / 2) << 1) - sb.length());
        if (isOdd)
            sb.insert(0, "0");

        byte[] bytes = new byte[sb.length() / 2];

        for (int i = 0; i < bytes.length; i++) {

            int start = i << 1;
            int end = start + 2;

            try {
                bytes[i] = (byte) Integer.parseInt(sb.toString().substring(start, end), 16);
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MByteUtil", e);
            }
        }

        return bytes;
    }
}
