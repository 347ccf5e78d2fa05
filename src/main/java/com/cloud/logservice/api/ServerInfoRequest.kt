/*
 * JSON body requesting common configuration by app ID and SDK version, with serverVersion
 * defaulting to 0 when not given.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class ServerInfoRequest(
    @Expose
    @SerializedName("appId")
    val appId: String,

    @Expose
    @SerializedName("sdkVersion")
    val sdkVersion: String,

    // 服务端版本号, 初始默认 0
    @Expose
    @SerializedName("serverVersion")
    val serverVersion: Long = 0,
)
