package com.garsadex.vpn.client.service.mdm.config;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the MDM files: AES-256/CBC with the SHA-256 of the key text as key and a random
 * IV written in front of the cipher text.
 */
class Common {
    private static final String TAG = "MDM";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec toKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(Charset.forName("UTF-8")));
        return new SecretKeySpec(hash, "AES");
    }

    /**
     * Returns null when encryption fails.
     */
    static byte[] encrypt(byte[] data, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return out;
        } catch (Exception e) {
            Log.error(TAG, "encrypt fail", e);
            return null;
        }
    }

    /**
     * Returns null when the data is too short, the key is wrong or the data is damaged.
     */
    static byte[] decrypt(byte[] data, String key) {
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            Log.error(TAG, "decrypt fail", e);
            return null;
        }
    }
}
