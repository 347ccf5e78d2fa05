package com.cloud.sync.sdk.util

/**
 * Hex text for keys and encrypted data; decode throws NumberFormatException on a non-hex digit.
 */
object CodecUtil {

    /**
     * Each byte gives two digits, e.g. bytes 0x0f, 0xa0 give "0fa0"; negative bytes print as their
     * low eight bits.
     */
    fun encode(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * An odd-length string ends with a one-digit chunk, so "abc" gives 0xab, 0x0c.
     */
    fun decode(hex: String): ByteArray = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
