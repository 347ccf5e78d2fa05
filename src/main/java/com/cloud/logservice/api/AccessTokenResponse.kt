/*
 * Body of the token reply; AccessTokenService treats any code other than 200 as failure and reads
 * the token from data.
 */
package com.cloud.logservice.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class AccessTokenResponse(
    @Expose
    @SerializedName("code")
    var code: Int = 0,

    @Expose
    @SerializedName("errmsg")
    var msg: String = "",

    @Expose
    @SerializedName("data")
    var data: AccessToken? = null
)
