package cn.rensator.rtklib.utils.encode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with a Base64 key; cipher text travels as Base64 text.
 */
public class AES {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * A random 128-bit key, Base64 encoded.
     */
    public static String genarateRandomKeyWithBase64() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return new String(Base64.encode(key), StandardCharsets.UTF_8);
    }

    public static String encryptWithKeyBase64(String data, String keyBase64) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(keyBase64), ALGORITHM));
            return new String(Base64.encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    public static String decryptWithKeyBase64(String data, String keyBase64) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(keyBase64), ALGORITHM));
            return new String(cipher.doFinal(Base64.decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("AES decrypt failed", e);
        }
    }
}
