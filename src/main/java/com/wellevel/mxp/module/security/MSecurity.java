package com.wellevel.mxp.module.security;

import android.content.Context;

import com.wellevel.mxp.module.codec.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local encryption with the hybridapp.xml "security" plugin values: the 128-bit key is the
 * digest (hash, default SHA-256) of the seed, the cipher is algorithm/mode/PKCS5Padding (default
 * AES/CBC) with a zero IV, so the same input always gives the same output. The key is not drawn
 * from a seeded random generator, which is not repeatable on Android, so randomSeedAlgorithm and
 * the server exchange keys are not used here.
 */
public class MSecurity {
    private final String algorithm;
    private final String mode;
    private final String hash;
    private SecretKeySpec localKey;

    public MSecurity(Context context, String algorithm, String mode, String hash, String randomSeedAlgorithm,
                     String publickey, String buffer, String publickeyServer, String symmetrickeyServer) {
        // Blank or missing settings fall back to AES, CBC and SHA-256; others are trimmed.
        this.algorithm = isEmpty(algorithm) ? "AES" : algorithm.trim();
        this.mode = isEmpty(mode) ? "CBC" : mode.trim();
        this.hash = isEmpty(hash) ? "SHA-256" : hash.trim();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /** Derives the local key from the seed; call it before encryptLocalData. */
    public void initLocalObject(String seed) {
        try {
            // Same seed and hash always give the same digest, hence the same key.
            byte[] digest = MessageDigest.getInstance(hash).digest(seed.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 bytes, a 128-bit key: SHA-256's 32-byte digest is cut in half.
            localKey = new SecretKeySpec(Arrays.copyOf(digest, 16), algorithm);
        } catch (Exception e) {
            throw new IllegalStateException("security hash not supported: " + hash, e);
        }
    }

    /** Encrypts the text with the local key; the result reads as uppercase hex. */
    public Data encryptLocalData(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/PKCS5Padding");
            // ECB takes no IV, and passing one to init fails.
            if ("ECB".equalsIgnoreCase(mode)) {
                cipher.init(Cipher.ENCRYPT_MODE, localKey);
            } else {
                // A zero IV one block long (16 bytes for AES) keeps the output repeatable for
                // equal inputs.
                cipher.init(Cipher.ENCRYPT_MODE, localKey, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            }
            return new Data(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("security cipher not supported: " + algorithm + "/" + mode, e);
        }
    }

    /** An encryption result. */
    public static final class Data {
        private final byte[] bytes;

        Data(byte[] bytes) {
            this.bytes = bytes;
        }

        public String getStringData() {
            return ByteUtil.toHexString(bytes, "", true);
        }
    }
}
