/*
 * JSON body telling the server a multipart upload is done, echoing the key and uploadId from the
 * init reply.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class CompleteTaskRequest(
    //  必填，上传完成的 key
    @Expose
    @SerializedName("key")
    val key: String,

    //  必填，初始化请求成功后，服务端返回的 uploadId
    @Expose
    @SerializedName("uploadId")
    val uploadId: String
)
