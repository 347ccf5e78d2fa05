package com.cloud.sync.sdk.util

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RsaUtil {
    /**
     * encrypt input byte array with public key
     * @param data - byte array to encrypt
     * @param key - public key to encrypt
     * @return - encrypted byte array
     */
    fun encryptBytes(data: ByteArray?, key: ByteArray?): ByteArray {
        try {
            val publicKeySpec = X509EncodedKeySpec(key)
            val factory = KeyFactory.getInstance("RSA")
            val publicKey = factory.generatePublic(publicKeySpec)
            // OAEP padding bounds the input length by the key size; larger data makes doFinal
            // throw, surfacing as a RuntimeException.
            val cipher = Cipher.getInstance("RSA/NONE/OAEPPadding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            return cipher.doFinal(data)
        } catch (e: Exception) {
            // All checked crypto and key-parsing failures are wrapped, so callers see a single
            // unchecked exception type.
            throw RuntimeException(e)
        }
    }

    /**
     * encrypt input string with public key
     * @param plainText - string to encrypt
     * @param publicKey - public key to encrypt
     * @return - encrypted string
     */
    fun encryptString(plainText: String, publicKey: String): String {
        // The plain text is decoded with CodecUtil rather than converted to UTF-8, so it must
        // already be in CodecUtil's encoded form.
        val rawBytes = CodecUtil.decode(plainText)
        val keyBytes = CodecUtil.decode(publicKey)
        val encryptedBytes = encryptBytes(rawBytes, keyBytes)
        return CodecUtil.encode(encryptedBytes)
    }
}
