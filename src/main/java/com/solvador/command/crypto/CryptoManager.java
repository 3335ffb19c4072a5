/*
 * Encrypts text to an uppercase hex string and decrypts it back, using AES in CBC mode with PKCS5
 * padding. Both directions turn the seed string into a 128-bit key through deriveKey and use the
 * same static IV array, so decrypt reverses encrypt only when given the same seed. encrypt writes
 * each ciphertext byte as two hex digits, and hexToBytes parses them back before decryption.
 */
package com.solvador.command.crypto;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoManager {
    /**
     * Shared by encrypt and decrypt; changing it makes text encrypted earlier impossible to
     * decrypt.
     */
    private static byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encrypt(String seed, String plainText)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        // getBytes uses the platform default charset for both seed and text, and decrypt rebuilds
        // the string with the same default, so both sides must run with matching charsets.
        byte[] rawKey = deriveKey(seed.getBytes());
        byte[] clear = plainText.getBytes();

        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);

        // PKCS5 padding always rounds up to the next whole 16-byte block, so a 5-byte text gives
        // 16 bytes and a 16-byte text gives 32.
        byte[] encrypted = cipher.doFinal(clear);
        int length = encrypted.length;
        String hexString;

        if (encrypted == null) {
            return "";
        } else {
            int HALFBYTE = 2;
            StringBuffer sb = new StringBuffer();
            // Walks the bytes from last to first and inserts each at the front, so the final
            // string keeps byte order; a byte below 0x10 such as 0x0A gives "a" and gets a leading
            // "0", making "0A" after uppercasing. The result has two characters per byte, 32 for
            // one block.
            for (int i = 0, k = length - 1; k >= 0; --k) {
                hexString = Integer.toHexString(0xFF & encrypted[k]);
                sb.insert(0, hexString);
                for (int j = hexString.length(); j < 2; ++j) {
                    sb.insert(0, "0");
                }
                i++;
                sb.insert(0, "");
                if (HALFBYTE == i) {
                    i = 0;
                }
            }

            hexString = sb.toString().toUpperCase(Locale.ENGLISH).trim();
            return hexString;
        }
    }

    public static String decrypt(String seed, String encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        byte[] rawKey = deriveKey(seed.getBytes());
        byte[] enc = hexToBytes(encrypted);
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

        // A wrong seed or a changed hex string can end in BadPaddingException here, which is
        // thrown on to the caller.
        byte[] decrypted = cipher.doFinal(enc);

        return new String(decrypted);
    }

    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
        // The 128-bit key that an AES key generator draws from the JDK's SHA1PRNG seeded only with the seed:
        // the first 16 bytes of SHA-1(SHA-1(seed)). Worked out here, since on current Android a
        // seeded SHA1PRNG is not deterministic and would give another key on every call.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        return Arrays.copyOf(digest.digest(digest.digest(seed)), 16);
    }

    private static byte[] hexToBytes(String s) {
        if (null == s || 0 >= s.length()) {
            return new byte[0];
        }

        // Uppercasing first lets lowercase digits pass the filter below; any other character, such
        // as a space or colon, is dropped.
        s = s.toUpperCase(Locale.ENGLISH);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if ((('0' <= c) && (c <= '9')) || (('A' <= c) && (c <= 'F'))) {
                sb.append(c);
            }
        }

        int l = sb.length() / 2;
        // An odd digit count gets a leading zero, so "A1B" becomes "0A1B" and parses to the bytes
        // 0x0A and 0x1B.
        if ((l << 1) != sb.length()) {
            sb.insert(0, "0");
        }

        s = sb.toString();
        l = s.length() / 2;
        byte[] encrypted = new byte[l];

        for (int i = 0; i < l; ++i) {
            int begin = i << 1;
            int end = begin + 2;

            try {
                encrypted[i] = (byte) Integer.parseInt(s.substring(begin, end), 16);
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("CryptoManager", e);
            }
        }

        return encrypted;
    }
}
