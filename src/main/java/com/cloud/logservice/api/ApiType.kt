package com.cloud.logservice.api

/**
 * Tags each ApiException with the call that failed.
 */
internal enum class ApiType {
    // 请求 token
    AccessTokenApi,
    // 查询 serverInfo 配置
    ServerInfoApi,
    // 上传接口
    UploadApi
}
