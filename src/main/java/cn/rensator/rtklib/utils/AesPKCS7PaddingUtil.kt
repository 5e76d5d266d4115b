/*
 * Encrypts text to Base64 and back with AES in ECB mode and PKCS7 padding, using one fixed key for
 * both directions, so output of encryptData is what decryptData accepts.
 */
package cn.rensator.rtklib.utils

import cn.rensator.rtklib.utils.encode.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AesPKCS7PaddingUtil {

    private const val ALGORITHM = "AES"
    private const val ALGORITHM_STR = "AES/ECB/PKCS7Padding"

    private val key = "PLACEHOLDER_KEY_"

    /**
     * 加密.
     */
    fun encryptData(data: String) = try {
        // The UTF-8 bytes of key become the AES key, so they must number 16, 24 or 32.
        val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), ALGORITHM)
        // Names the BC provider; any failure here or below returns an empty string.
        val cipher = Cipher.getInstance(ALGORITHM_STR, "BC")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        String(Base64.encode(cipher.doFinal(data.toByteArray(Charsets.UTF_8))), Charsets.UTF_8)
    } catch (_: java.lang.Exception) {
        ""
    }

    /**
     * 解密.
     */
    @Throws(Exception::class)
    fun decryptData(base64Data: String): String {
        val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), ALGORITHM)
        val cipher = Cipher.getInstance(ALGORITHM_STR)
        cipher.init(Cipher.DECRYPT_MODE, keySpec)
        // Bad Base64, a wrong key or bad padding throw here instead.
        return String(cipher.doFinal(Base64.decode(base64Data)), Charsets.UTF_8)
    }

}
