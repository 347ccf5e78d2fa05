/*
 * Retrofit declarations for the log service's token request, remote file deletion and common
 * configuration lookup, each a POST with caller-supplied headers and a JSON body.
 */
package com.cloud.logservice.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

internal interface CloudService {
    @POST("/logservice/v1/get_access_token")
    fun requestAccessToken(
        @HeaderMap headers: Map<String, String>,
        @Body body: AccessTokenRequest
    ): Call<AccessTokenResponse>

    /**
     * The reply is typed as Any, so its body is not mapped to a model.
     */
    @POST("/logservice/v1/delete")
    fun deleteFile(
        @HeaderMap headers: Map<String, String>,
        @Body body: DltFileRequest
    ): Call<Any>

    @POST("/logservice/v1/get_common_conf")
    fun getCommonConfig(
        @HeaderMap headers: Map<String, String>,
        @Body body: ServerInfoRequest
    ): Call<ServerInfoResponse>
}
