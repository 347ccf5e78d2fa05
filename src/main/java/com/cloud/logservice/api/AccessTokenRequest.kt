package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class AccessTokenRequest(
    @Expose
    @SerializedName("appId")
    val appId: String,
    // sdk 版本
    @Expose
    @SerializedName("sdkVersion")
    val sdkVersion: String,
    // 用 serverPk 对 aesKey 加密
    @Expose
    @SerializedName("authToken")
    val authToken: String,
    // 默认使用 v2 版本接口
    @Expose
    @SerializedName("apiVersion")
    val apiVersion: String = "v2"
)
