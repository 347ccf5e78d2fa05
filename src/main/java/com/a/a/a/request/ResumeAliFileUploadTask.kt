package com.a.a.a.request

import com.cloud.logservice.api.AccessTokenException
import com.cloud.logservice.api.ApiException
import com.cloud.logservice.api.ApiResponse
import com.cloud.logservice.api.ApiType
import com.cloud.logservice.api.CompleteTaskRequest
import com.cloud.logservice.api.CloudApiClient
import com.cloud.logservice.api.ServerException
import com.cloud.logservice.api.ServerFileInfo
import com.cloud.logservice.config.BreakPointCache
import com.cloud.logservice.config.BreakPointCache.BreakPointInfo
import com.cloud.logservice.config.BreakPointCache.FileInfo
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
import com.google.gson.Gson
import java.io.File
import okhttp3.MultipartBody
import org.json.JSONObject
import retrofit2.Response

/**
 * 断点续传：
 *      1. 缓存一次上传信息 ServerFileInfo（如果已经缓存，则断点继续）
 *      2. 上传大文件分块
 *      3. 完成大文件上传
 *      4. 清空缓存，大文件上传完毕
 */
internal class ResumeAliFileUploadTask(
    file: File,
    serverConfig: ServerConfig,
    callback: BaseUploadRequest.Callback,
    checkUploadStatus: UploadStatusChecker,
    isRetryToken: Boolean
) : BaseUploadRequest(file, serverConfig, isRetryToken, callback, checkUploadStatus) {

    /**
     * Used as the API tag on every exception this task raises for the create and complete calls.
     */
    companion object {
        private val api = ApiType.AccessTokenApi
    }

    override fun doUpload() {
        try {
            // The cache is keyed by the file's absolute path. A hit means an earlier run saved
            // progress, so the upload resumes from the saved offset instead of creating a new
            // task.
            val cache: BreakPointInfo? = BreakPointCache.loadBreakPoint(file.absolutePath)
            if (cache != null) {
                val serverFileInfo = cache.serverInfo
                val uploadToken = cache.accessToken
                val uploadProgress = cache.fileInfo

                // On a first try, the config is rebuilt from the cached token and server info, so
                // resumed parts reuse the credentials of the earlier run. On a retry, which follows
                // a fresh config fetch, the current config is used.
                val servConfig = if (isRetryToken) serverConfig
                else ServerConfig(uploadToken, serverFileInfo)

                // The resumed parts must carry the same uploadId and server-side name as the parts
                // already uploaded.
                val serverFile =
                    ServerFileInfo(uploadProgress.fileNameInServer, uploadProgress.uploadId)

                uploadPart(uploadProgress.uploadProgress, serverFile, servConfig)
            } else {
                val response = createUploadTask()
                // createUploadTask returns null only when no data comes back. The resulting
                // NullPointerException falls into the generic catch below.
                uploadPart(0, response!!, serverConfig)
            }
        } catch (e: ApiException) {
            Logger.warn("ResumeAliFileUploadTask") { "execute: $e" }
            onError(ErrorType.OTHER_EXCEPTION, UploadError(-221, e.message.toString()))
        } catch (e: Exception) {
            Logger.warn("ResumeAliFileUploadTask") { "execute: $e" }
            onError(ErrorType.SERVER_INFO_EXPIRED, UploadError(-104, ""))
        }
    }

    private fun createUploadTask(): ServerFileInfo? {
        val additionalHeaders = mutableMapOf<String, String>()
        val headers =
            RequestHeaders.buildHeaders(additionalHeaders, file.absolutePath, serverConfig)
        val response = CloudApiClient.multipartUploadService.initMultipartUpload(headers).execute()
        if (response.isOkResponse()) {
            response.body()?.run {
                val data = data ?: return null
                // An ok response without an uploadId or server-side name cannot drive part
                // uploads, so it is treated as a token error.
                if (data.uploadId.isBlank() || data.fileNameInServer.isBlank()) {
                    Logger.warn("ResumeAliFileUploadTask") { "createUploadTask: $data" }
                    throw AccessTokenException(api, code, errmsg)
                }
                Logger.verbose("ResumeAliFileUploadTask") { "createUploadTask: $data" }
                return data
            }
        }
        return null
    }

    /**
     * Returns true or throws. A non-2xx status, a null body or a body code other than 200 each
     * raise an exception, so this never returns false.
     */
    private fun <T> Response<ApiResponse<T>>.isOkResponse(): Boolean {
        if (isSuccessful) {
            body()?.run {
                if (code != 200) {
                    throw AccessTokenException(api, code, errmsg)
                }
            } ?: throw AccessTokenException(api, 0, "unknown exception: body is empty")
            return true
        }
        throw ServerException(api, code(), message())
    }

    private fun completeUpload(serverFile: ServerFileInfo) {
        Logger.verbose("ResumeAliFileUploadTask") { "completeBigFileUploadTask start" }
        val additionalHeaders = mutableMapOf<String, String>()
        val headers =
            RequestHeaders.buildHeaders(additionalHeaders, file.absolutePath, serverConfig)
        val requestBody = CompleteTaskRequest(serverFile.fileNameInServer, serverFile.uploadId)
        try {
            val response =
                CloudApiClient.multipartUploadService.completeUpload(headers, requestBody)
                    .execute()
            Logger.verbose("ResumeAliFileUploadTask") { "completeBigFileUploadTask finished" }
            if (response.isOkResponse()) {
                Logger.verbose("ResumeAliFileUploadTask") { "isOkResponse = true" }
                // The cache entry is removed before onComplete, so a finished file is never
                // resumed later.
                response.body()?.let { serverResp ->
                    BreakPointCache.deleteBreakPoint(file.absolutePath)
                    onProgress(1.0)
                    val data = JSONObject(Gson().toJson(serverResp))
                    onComplete(
                        UploadInfo(
                            serverResp.code, response.headers().toMap(), data
                        )
                    )
                }
            } else {
                Logger.verbose("ResumeAliFileUploadTask") { "isOkResponse = false" }
                onError(
                    ErrorType.OTHER_EXCEPTION,
                    UploadError(-227, "response code = ${response.code()}, msg = ${response.message()}")
                )
            }
        } catch (e: Exception) {
            Logger.warn("ResumeAliFileUploadTask") { "execute: $e" }
            onError(ErrorType.OTHER_EXCEPTION, UploadError(-227, e.message.toString()))
        }
    }

    private fun uploadPart(
        offset: Long,
        serverFile: ServerFileInfo,
        config: ServerConfig
    ) {
        val url = resolveUrl("/log-service/v2/upload-part")
        val additionalHeaders = mutableMapOf<String, String>()
        // With chunk size C and a file of 2.5C, the offsets are 0, C and 2C. The lengths are C, C
        // and 0.5C, and the part numbers are 1, 2 and 3.
        val length = partLength(offset, file)
        val partNum = partNumber(offset)
        // A saved offset at or past the end means every part is already stored, for example when a
        // run stopped after the last part but before completion. Only the completion call is left.
        if (offset >= file.length()) {
            completeUpload(serverFile)
            return
        }
        val listener = object : ChunkListener {
            override fun onChunk(uploadInfo: UploadInfo, data: ByteArray?) {
                if (uploadInfo.isSuccess) {
                    // The next offset is this part's end. It is saved to the cache before the next
                    // part starts, so a restart resumes after the last confirmed part.
                    val progress = offset + length
                    Logger.verbose("ResumeAliFileUploadTask") { "progress: $progress" }
                    // save
                    val progressData = FileInfo.create(serverFile, file, progress)
                    BreakPointCache.saveBreakPoint(config, progressData)
                    Logger.verbose("ResumeAliFileUploadTask") { "saveUploadProgress: $progress" }
                    if (progress >= file.length()) {
                        Logger.verbose("ResumeAliFileUploadTask") { "now completeUploadTask" }
                        completeUpload(serverFile)
                    } else {
                        Logger.verbose("ResumeAliFileUploadTask") { "postFilePart" }
                        // The next part starts from this callback, so parts go one at a time and
                        // in order.
                        uploadPart(progress, serverFile, config)
                    }
                } else if (uploadInfo.isServerInfoExpired) {
                    onError(ErrorType.SERVER_INFO_EXPIRED, uploadInfo)
                } else if (uploadInfo.isTokenExpired) {
                    onError(ErrorType.TOKEN_EXPIRED, uploadInfo)
                } else {
                    Logger.verbose("ResumeAliFileUploadTask") { "Other Errors : $uploadInfo" }
                    onError(ErrorType.OTHER_EXCEPTION, UploadError(-221, uploadInfo))
                }
            }
        }

        val headers =
            RequestHeaders.buildHeaders(additionalHeaders, file.absolutePath, config)
        val jsonBody = ChecksumJsonBody()
        additionalHeaders["Encrypt-Block-Size"] = EncryptedFileBody.BUFF_SIZE.toString()
        // Only the byte range [offset, offset + length) of the file is encrypted and sent, using
        // the AES key from the config.
        val fileBody =
            EncryptedFileBody(
                file,
                config.accessToken.aesSecretKey,
                jsonBody,
                progressListener,
                continueChecker,
                offset,
                length,
            )
        Logger.debug("ResumeAliFileUploadTask") {
            "upload part info: partNum=$partNum offset=$offset partSize=$length " +
                "uploadId=${serverFile.uploadId} nameInServer=${serverFile.fileNameInServer}"
        }

        // The server matches this part to the task through partNumber, uploadId and key.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fileBody", "fileName", fileBody)
            .addFormDataPart("checksumBody", null, jsonBody)
            .addFormDataPart("partNumber", partNum.toString())
            .addFormDataPart("uploadId", serverFile.uploadId)
            .addFormDataPart("key", serverFile.fileNameInServer)
            .build()

        HttpUploader.upload(
            alternativeUrlSource = pathSource,
            url = url,
            headers = headers,
            body = body,
            listener = listener
        )
    }

    /**
     * Takes the full chunk size, or the remaining bytes for the last part.
     */
    private fun partLength(offset: Long, file: File) =
        file.length().let {
            val remaining = it - offset
            if (remaining > chunkSize) chunkSize else remaining
        }

    /**
     * Part numbers start at 1. This assumes the offset is a multiple of chunkSize, which holds
     * while offsets only advance by whole chunks.
     */
    private fun partNumber(offset: Long) = offset / chunkSize + 1
}
