package com.cloud.logservice.api

// 由 accessToken 接口 body 里的 code 转换而来
internal class AccessTokenException(apiType: ApiType, errorCode: Int, message: String) :
    ApiException(apiType, errorCode, message)
