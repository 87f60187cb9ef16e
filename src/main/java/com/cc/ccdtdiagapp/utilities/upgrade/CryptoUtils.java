/*
 * Encrypts one file into another with AES in CBC mode and prepends the random IV. A reader takes
 * the first 16 bytes as the IV and decrypts the rest with the same key.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts log files before they are shared.
 */
public class CryptoUtils {

    /**
     * AES/CBC/PKCS5Padding with the key's 16 UTF-8 bytes. out holds a random 16-byte IV followed
     * by the cipher text.
     */
    public static void encryptLog(String key, File in, File out) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key size is the UTF-8 byte count of key; a count other than 16, 24 or 32 makes init
        // throw InvalidKeyException before any file is opened.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        try (InputStream input = new FileInputStream(in);
             OutputStream output = new FileOutputStream(out)) {
            // The IV goes to the raw stream before the cipher wraps it, so it is stored
            // unencrypted.
            output.write(iv);
            // Closing the cipher stream writes the final padded block. An empty input still yields
            // one 16-byte padding block, so out is then 32 bytes.
            try (CipherOutputStream cipherOutput = new CipherOutputStream(output, cipher)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    cipherOutput.write(buffer, 0, read);
                }
            }
        }
    }
}
