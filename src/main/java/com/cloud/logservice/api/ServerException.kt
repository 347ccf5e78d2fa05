/*
 * Thrown by AccessTokenService when the HTTP status itself is not successful.
 */
package com.cloud.logservice.api

internal class ServerException(apiType: ApiType, errorCode: Int, message: String) : ApiException(apiType, errorCode, message)
