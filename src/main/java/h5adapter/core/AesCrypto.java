/*
 * Runs one-shot AES encryption and decryption over a whole byte array, taking the key bytes
 * directly from the UTF-8 encoding of a 16-character string.
 */
package h5adapter.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {


    public static byte[] encrypt(byte[] src , String key) throws Exception {
        // Null keys and keys that are not exactly 16 characters return null instead of throwing.
        // Only characters are counted, so a 16-character key of single-byte characters gives a
        // 128-bit AES key.
        if (key == null || key.length() != 16) {
            return null;
        }

        byte[] raw = key.getBytes("utf-8");
        SecretKeySpec skeyspec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeyspec);

        return cipher.doFinal(src);
    }

    public static byte[] decrypt(byte[] src, String key) throws Exception {
        if (key == null || key.length() != 16) {
            return null;
        }

        byte[] raw = key.getBytes("utf-8");
        SecretKeySpec skeyspec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeyspec);

        // doFinal handles the whole input in one call, so the complete ciphertext must be passed
        // at once.
        return cipher.doFinal(src);
    }
}
