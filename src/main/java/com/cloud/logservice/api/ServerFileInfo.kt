/*
 * Data from the init-upload reply: the server-side storage key and the uploadId that identifies
 * this upload when completing it.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class ServerFileInfo (
    // 文件在服务端存储的 key, 客户端不知道这个字段意义
    @Expose
    @SerializedName("key")
    val fileNameInServer: String,

    // 服务端返回的本次上传批次的唯一标识 ID
    @Expose
    @SerializedName("uploadId")
    val uploadId: String
)
