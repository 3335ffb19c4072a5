/*
 * Defines a pluggable symmetric decryption step in which implementations turn raw key bytes into a
 * key spec and then decrypt byte blocks with it.
 */
package com.solvador.util.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public interface DecryptionStrategy {
    /**
     * FileDecryptor calls this once per stream, with 16 key bytes.
     */
    SecretKeySpec createKey(byte[] key);

    byte[] decrypt(byte[] data, SecretKeySpec secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException;
}
