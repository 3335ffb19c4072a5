/*
 * Decrypts a file or stream made of a header carrying a 16-byte key, followed by length-prefixed
 * encrypted blocks. decryptFile opens both files, creates the output path if needed, and hands the
 * streams to decryptStream. decryptStream builds the key once through the strategy, then decrypts
 * each block and writes the results in order.
 */
package com.solvador.util.crypto;

import com.solvador.exception.MXPCreCommonException;
import com.solvador.report.MXPReportHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class FileDecryptor {
    private DecryptionStrategy strategy;

    public FileDecryptor(AesDecryptor strategy) {
        this.strategy = strategy;
    }

    public final void decryptFile(File encrypted, File decrypted) throws NullPointerException, IOException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, MXPCreCommonException {
        File decryptedTemp = decrypted;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(encrypted);
            // Missing parent directories and the file are created only when the target is absent;
            // an existing file is overwritten.
            if (!decryptedTemp.exists()) {
                decryptedTemp.getParentFile().mkdirs();
                decryptedTemp.createNewFile();
            }
            outputStream = new FileOutputStream(decryptedTemp);
            decryptStream(inputStream, outputStream);
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            throw new MXPCreCommonException(e);
        } finally {
            // Close failures are ignored so they cannot replace the exception being thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public final void decryptStream(InputStream source, OutputStream dest) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {
        byte[] keyBytes = new byte[16];
        DataInputStream dataInputStream = new DataInputStream(source);

        // Header layout: 3 ignored bytes, 16 key bytes, 1 ignored byte, so block data starts at
        // offset 20.
        dataInputStream.skip(3);
        source.read(keyBytes);
        SecretKeySpec secretKey = strategy.createKey(keyBytes);
        dataInputStream.skip(1);

        while (source.available() != 0) {
            // readInt takes a 4-byte big-endian length, so bytes 00 00 00 20 give a 32-byte block,
            // decrypted with the shared key.
            byte[] roundBytes = new byte[dataInputStream.readInt()];
            dataInputStream.read(roundBytes);
            dest.write(strategy.decrypt(roundBytes, secretKey));
        }
        dest.flush();
    }
}
