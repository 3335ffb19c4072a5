/*
 * Implements DecryptionStrategy with AES in CBC mode and PKCS5 padding: createKey wraps raw bytes
 * as an AES key and decrypt builds a new Cipher on each call using the class's static IV.
 */
package com.solvador.util.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor implements DecryptionStrategy {
    private static byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public final SecretKeySpec createKey(byte[] bytes) {
        // The byte array must be 16, 24 or 32 bytes long, otherwise cipher.init in decrypt throws
        // InvalidKeyException.
        return new SecretKeySpec(bytes, "AES");
    }

    @Override
    public final byte[] decrypt(byte[] encrypted, SecretKeySpec secretKeySpec) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        // A new Cipher per call means no cipher state is shared between concurrent decrypt calls.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // Input whose length is not a multiple of 16 raises IllegalBlockSizeException, and a wrong
        // key or corrupted data usually raises BadPaddingException.
        return cipher.doFinal(encrypted);
    }
}
