/*
 * Generic reply envelope with a status code, an error message and a typed data payload, all mapped
 * by Gson.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal open class ApiResponse<T> {
    @Expose
    @SerializedName("code")
    var code: Int = 0

    @Expose
    @SerializedName("errmsg")
    var errmsg: String = ""

    @Expose
    @SerializedName("data")
    var data: T? = null
}
