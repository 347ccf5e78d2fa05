/*
 * Gson model of the server info reply, which carries a status code, an error message and an
 * optional payload.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class ServerInfoResponse(
    @Expose @SerializedName("code") val code: Int,
    @Expose @SerializedName("errmsg") val msg: String?,
    @Expose @SerializedName("data") val data: ServerInfo?
)
