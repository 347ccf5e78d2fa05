/*
 * JSON body for the delete endpoint, sending the file key as key.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class DltFileRequest(
    @Expose
    @SerializedName("key")
    val fileKey: String
)
