/*
 * Pairs a server token with the local AES key and records its creation time for expiry checks.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class AccessToken(
    // token
    @Expose
    @SerializedName("accessToken")
    val accessToken: String,
    // aesKey，未加 @Expose，不参与序列化
    @SerializedName("aesSecretKey")
    val aesSecretKey: String
) {
    // 请求成功的时间戳，仅本地保存
    val timestamp: Long = System.currentTimeMillis()

    /**
     * The default of 1790_000 ms is just under 30 minutes, so a token created 1,800,000 ms ago
     * returns true.
     */
    fun isExpired(timeout: Long = 1790_000): Boolean {
        val interval = System.currentTimeMillis() - timestamp
        return interval > timeout
    }
}
