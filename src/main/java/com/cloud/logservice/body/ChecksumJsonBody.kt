/*
 * Builds a JSON request body with one entry, KEY_CRC32 mapped to a checksum string. Gson
 * serializes it again on each length or write call, so a later setChecksum changes what is sent.
 */
package com.cloud.logservice.body

import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class ChecksumJsonBody : RequestBody() {
    /**
     * Starts as the 19-digit Long.MAX_VALUE text, the same width formatChecksum pads to, so
     * setting a non-negative checksum leaves the JSON length unchanged.
     */
    private var checksum: String = Long.MAX_VALUE.toString()
    private val contentMap: MutableMap<String, Any?> = mutableMapOf()

    private val gson by lazy { Gson() }

    init {
        contentMap[KEY_CRC32] = checksum
    }

    fun getChecksum(): String = checksum

    override fun contentLength(): Long = gson.toJson(contentMap, Map::class.java).length.toLong()

    override fun contentType(): MediaType? = "application/json".toMediaTypeOrNull()

    override fun writeTo(sink: BufferedSink) {
        sink.write(gson.toJson(contentMap, Map::class.java).toByteArray())
    }

    fun setChecksum(v: Long) {
        checksum = formatChecksum(v)
        contentMap[KEY_CRC32] = checksum
    }

    // left-pads the checksum with zeros to the width of Long.MAX_VALUE
    private fun formatChecksum(c: Long): String {
        val expectedLen = Long.MAX_VALUE.toString().length
        val value = c.toString()
        val zeroSize = expectedLen - value.length
        val sb = StringBuilder()
        // Example: 12345 has 5 digits, so 14 zeros are prepended; a 19-digit value gets none,
        // since 1..0 is empty.
        for (i in 1..zeroSize) {
            sb.append("0")
        }
        sb.append(value)
        return sb.toString()
    }

    companion object {
        const val KEY_CRC32 = "OCLOUD-CRC32"
    }
}
