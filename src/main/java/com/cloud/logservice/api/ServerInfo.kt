/*
 * Upload configuration from the server: host, bucket, app public key, platform code and server
 * version, defaulting to empty or zero.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class ServerInfo(
    // 上传 host
    @Expose
    @SerializedName("hostName")
    var host: String = "",

    // 上传 bucket
    @Expose
    @SerializedName("bucket")
    var bucket: String = "",

    // 上传用的 appPk
    @Expose
    @SerializedName("appPk")
    var appPk: String = "",

    // 文件上传平台
    @Expose
    @SerializedName("manufacturer")
    var manufacturer: Int = 0,

    // 服务端版本号
    @Expose
    @SerializedName("serverVersion")
    var serverVersion: Long = 0L
) {
    /**
     * Only bucket and appPk are checked, so a blank host still passes.
     */
    fun isValid() = bucket.isNotBlank() && appPk.isNotBlank()
}
