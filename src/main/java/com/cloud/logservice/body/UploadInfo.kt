package com.cloud.logservice.body

import org.json.JSONObject

/**
 * State of an upload as the log service answered it; errorCode is the code of the reply body.
 */
open class UploadInfo(
    val errorCode: Int,
    val headerMap: Map<String, String>,
    val flowProgress: Double?,
    val uploadId: String,
    val objectKey: String,
    val bucketName: String,
    val fileSize: Long,
    val completeTime: Long,
    val rapidUpload: Int,
    val errorMsg: String,
    private val responseJson: JSONObject? = null
) {

    /**
     * Built from the service's reply: {"code": .., "errmsg": .., "data": {"key": .., "uploadId": ..}}.
     */
    constructor(code: Int, headers: Map<String, String>, json: JSONObject) : this(
        errorCode = code,
        headerMap = headers,
        flowProgress = null,
        uploadId = json.optJSONObject("data")?.optString("uploadId").orEmpty(),
        objectKey = json.optJSONObject("data")?.optString("key").orEmpty(),
        bucketName = "",
        fileSize = 0,
        completeTime = System.currentTimeMillis(),
        rapidUpload = -1,
        errorMsg = json.optString("errmsg"),
        responseJson = json
    )

    /**
     * Null for an UploadInfo made through the main constructor without a reply.
     */
    fun getResponseJson(): JSONObject? = responseJson

    /**
     * Success is judged by the code in the reply body, not by the HTTP status.
     */
    val isSuccess: Boolean
        get() = errorCode == CODE_SUCCESS

    val isTokenExpired: Boolean
        get() = errorCode == CODE_TOKEN_EXPIRED

    /**
     * The tests show a 402 reply making the SDK fetch the server config and a token again before
     * retrying.
     */
    val isServerInfoExpired: Boolean
        get() = errorCode == CODE_SERVER_INFO_EXPIRED

    override fun toString(): String = "UploadInfo(code=$errorCode, msg=$errorMsg, key=$objectKey)"

    /**
     * Codes from the reply body; any other code counts as a service error.
     */
    companion object {
        const val CODE_SUCCESS = 200
        const val CODE_TOKEN_EXPIRED = 401
        const val CODE_SERVER_INFO_EXPIRED = 402
    }
}
