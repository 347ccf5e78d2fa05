package com.cloud.logservice.util

import com.cloud.sync.sdk.util.CodecUtil
import javax.crypto.KeyGenerator

object AesKeyGenerator {
    /**
     * A new random 128-bit AES key, as hex.
     */
    fun generateKey(): String {
        val generator = KeyGenerator.getInstance("AES")
        // 128 bits, so encode gives 32 hex digits.
        generator.init(128)
        return CodecUtil.encode(generator.generateKey().encoded)
    }
}
