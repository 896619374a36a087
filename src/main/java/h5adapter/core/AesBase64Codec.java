/*
 * Converts strings to and from Base64 text of AES ciphertext. UTF-8 bytes are encrypted by
 * AesCrypto with the fixed 16-character key and then Base64-encoded, and decrypt reverses each
 * step.
 */
package h5adapter.core;

import android.util.Base64;

public class AesBase64Codec {

    private static final String AES_KEY = "AES_KEY_16_BYTES";

    public static String encrypt(String rawData) {
        try {
            byte[] raw = rawData.getBytes("utf-8");
            byte[] baseRaw = AesCrypto.encrypt(raw, AES_KEY);
            // Base64.DEFAULT output includes line breaks, and decode with the same flag accepts
            // them.
            byte[] encode = Base64.encode(baseRaw, Base64.DEFAULT);
            return new String(encode, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Any exception, such as a null rawData, is printed and turned into a null return.
        return null;
    }

    public static String decrypt(String encodeData) {

        try {
            byte[] encode = Base64.decode(encodeData, Base64.DEFAULT);
            byte[] raw = AesCrypto.decrypt(encode, AES_KEY);
            String data = new String(raw, "utf-8");
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Malformed Base64 or ciphertext that fails to decrypt also ends here, returning null.
        return null;
    }

}
