package com.a.a.a.request

import com.cloud.logservice.config.ServerConfig
import com.a.a.a.callback.ChunkListener
import com.cloud.logservice.body.ChecksumJsonBody
import com.cloud.logservice.body.EncryptedFileBody
import com.cloud.logservice.sdk.http.HttpUploader
import com.cloud.logservice.sdk.http.RequestHeaders
import com.cloud.logservice.body.UploadInfo
import com.cloud.sync.sdk.util.Logger
import com.cloud.sync.sdk.client.UploadError
import com.cloud.sync.sdk.client.UploadStatusChecker
import java.io.File
import okhttp3.MultipartBody

internal class SmallFileUploadTask(
    file: File,
    serverConfig: ServerConfig,
    callback: BaseUploadRequest.Callback,
    checkUploadStatus: UploadStatusChecker,
    isRetryToken: Boolean
) : BaseUploadRequest(file, serverConfig, isRetryToken, callback, checkUploadStatus) {

    /**
     * The whole file goes in one request, with no cache and no resume. A failed upload must start
     * over.
     */
    override fun doUpload() {
        val url = resolveUrl("/log-service/v2/small-file-upload")
        val additionalHeaders = mutableMapOf<String, String>()
        val listener = object : ChunkListener {
            override fun onChunk(uploadInfo: UploadInfo, data: ByteArray?) {
                if (uploadInfo.isSuccess) {
                    // Progress is set to 1.0 only after the server reports success, because there
                    // are no partial steps to report.
                    onProgress(1.0)
                    onComplete(uploadInfo)
                } else if (uploadInfo.isServerInfoExpired) {
                    // Expired server info and an expired token are reported as separate types,
                    // which lets the caller tell which one to renew. Any other failure becomes
                    // OTHER_EXCEPTION (-221).
                    onError(ErrorType.SERVER_INFO_EXPIRED, uploadInfo)
                } else if (uploadInfo.isTokenExpired) {
                    onError(ErrorType.TOKEN_EXPIRED, uploadInfo)
                } else {
                    Logger.verbose("SmallFileUploadTask") { "Other Errors : $uploadInfo" }
                    onError(ErrorType.OTHER_EXCEPTION, UploadError(-221, uploadInfo))
                }
            }
        }

        val headers =
            RequestHeaders.buildHeaders(additionalHeaders, file.absolutePath, serverConfig)
        uploadSmallFile(url, headers, listener)
    }

    private fun uploadSmallFile(
        url: String,
        headers: MutableMap<String, String>,
        listener: ChunkListener
    ) {
        val jsonBody = ChecksumJsonBody()
        // This is written into the same map that is passed to the uploader, so the block-size
        // header is sent with the request.
        headers["Encrypt-Block-Size"] = EncryptedFileBody.BUFF_SIZE.toString()
        // Without an offset and length, the whole file is encrypted with aesSecretKey as a single
        // body.
        val fileBody =
            EncryptedFileBody(
                file,
                aesSecretKey,
                jsonBody,
                progressListener,
                continueChecker,
            )
        // There is no uploadId or part number here, because the small-file endpoint takes the file
        // in a single form.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fileBody", "fileName", fileBody)
            .addFormDataPart("checksumBody", null, jsonBody)
            .build()

        HttpUploader.upload(
            alternativeUrlSource = pathSource,
            url = url,
            headers = headers,
            body = body,
            listener = listener
        )
    }
}
