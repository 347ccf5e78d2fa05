/*
 * Retrofit calls for the two-step upload: init returns a key and uploadId in ServerFileInfo, which
 * CompleteTaskRequest sends back to finish the upload.
 */
package com.cloud.logservice.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

internal interface MultipartUploadService {
    // 初始化多部分上傳
    @POST("/log-service/v2/init-multipart-upload")
    fun initMultipartUpload(
        @HeaderMap headers: Map<String, String>,
    ): Call<ApiResponse<ServerFileInfo>>

    // 通知服务端上传完成
    @POST("/log-service/v2/upload-complete")
    fun completeUpload(
        @HeaderMap headers: Map<String, String>,
        @Body request: CompleteTaskRequest
    ): Call<ApiResponse<Any>>
}
