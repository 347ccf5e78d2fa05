/*
 * Sealed base for API failures, carrying the API type and error code.
 */
package com.cloud.logservice.api

internal sealed class ApiException(
    private val apiType: ApiType,
    val errorCode: Int,
    message: String
) : Exception(message)
