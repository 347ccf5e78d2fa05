package com.cloud.logservice.util

import com.cloud.sync.sdk.util.CodecUtil
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesEncryptor {
    /**
     * Encrypts one block on its own with AES/CTR and a zero counter, so the output is as long as
     * the input and the service decrypts each block of Encrypt-Block-Size bytes the same way.
     */
    fun encrypt(key: String, buffer: ByteArray, offset: Int, length: Int): ByteArray {
        // A new Cipher on each call, so calls from different threads share no cipher state.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        // The key is hex: 32 digits give a 16-byte AES-128 key. The all-zero IV restarts the
        // counter for every block.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(CodecUtil.decode(key), "AES"), IvParameterSpec(ByteArray(16)))
        return cipher.doFinal(buffer, offset, length)
    }
}
