/*
 * Asks the server to delete a stored file by key, with headers built by RequestHeaders from the
 * file name and server config. The call is enqueued, so it returns at once, and the outcome is
 * only logged, never reported back to the caller.
 */
package com.cloud.logservice.api

import com.cloud.logservice.config.ServerConfig
import com.cloud.logservice.sdk.http.RequestHeaders
import com.cloud.sync.sdk.util.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteCacheFileService(private val cloudService: CloudService) {
    companion object {
        private const val TAG = "DeleteCacheFileService"
    }

    fun deleteCacheFile(fileKey: String,
                        fileName: String,
                        serverConfig: ServerConfig) {
        cloudService
            .deleteFile(
                RequestHeaders.buildHeaders(mutableMapOf(), fileName, serverConfig),
                DltFileRequest(fileKey)
            )
            .enqueue(object : Callback<Any> {

                // Retrofit calls onResponse for every HTTP reply, error statuses included;
                // onFailure covers network or conversion errors.
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    Logger.warn(TAG) { "delete cache onSuccess $fileName" }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Logger.warn(TAG) { "delete cache onFailure $fileName" }
                }
            })
    }
}
