package com.cloud.logservice.sdk.http

import com.a.a.a.callback.ChunkListener
import com.cloud.logservice.api.CloudApiClient
import com.cloud.logservice.body.UploadInfo
import com.cloud.sync.sdk.client.UploadError
import com.cloud.sync.sdk.util.FileUtils
import com.cloud.sync.sdk.util.Logger
import com.upload.sdk.core.model.source.PathSource
import java.io.IOException
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

internal object HttpUploader {
    private const val TAG = "HttpUploader"

    /**
     * Made on the first upload, not when the object loads.
     */
    private val client by lazy { CloudApiClient.createHttpClient() }

    /**
     * Posts the body and hands the service's reply, or the failure, to the listener. A failure
     * without a reply body carries the HTTP status, or 0 when no reply came.
     */
    fun upload(
        alternativeUrlSource: PathSource,
        url: String,
        headers: Map<String, String>,
        body: RequestBody,
        listener: ChunkListener
    ) {
        val request = Request.Builder().url(url).headers(headers.toHeaders()).post(body).build()
        // Both paths give a pair, so the listener is called exactly once per request.
        val (uploadInfo, data) = try {
            // use closes the response and its body on every path.
            client.newCall(request).execute().use { response ->
                val data = response.body?.bytes()
                // A body that is not JSON counts as no JSON, so the HTTP status and message become
                // the error.
                val json = try {
                    data?.let { JSONObject(String(it)) }
                } catch (e: JSONException) {
                    null
                }
                // On a 2xx reply with JSON, errorCode is the body's "code", which is 0 when the
                // field is missing.
                val info = if (response.isSuccessful && json != null) {
                    UploadInfo(json.optInt("code"), response.headers.toMap(), json)
                } else {
                    // The raw body is still handed on in data even when it is not used here.
                    UploadError(response.code, response.message)
                }
                info to data
            }
        } catch (e: IOException) {
            // Only the file name goes to the log.
            Logger.warn(TAG) { "upload failed: $e ${FileUtils.maskPath(alternativeUrlSource.path)}" }
            // Status 0 marks that no reply came.
            UploadError(0, e.toString()) to null
        }
        listener.onChunk(uploadInfo, data)
    }
}
