package com.cloud.sync.sdk.util

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets

object Base64Util {

    /**
     * encode input string with Base64. always return string, don't return null.
     * Return empty string if input is null or empty
     *
     * @param s - input string
     * @result - return Base64 string
     */
    fun encodeString(s: String?): String {
        // Null and empty input both give "", never null.
        if (s.isNullOrEmpty()) return ""
        var byteData: String? = ""
        try {
            byteData = encodeBytes(s.toByteArray(StandardCharsets.UTF_8))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // A null result from encodeBytes also falls back to "", keeping the non-null contract.
        return byteData ?: ""
    }

    fun encodeBytes(bytes: ByteArray?) : String? {
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
    }
}
