/*
 * Supplies an access token as a string when asked.
 */
package com.cloud.sync.sdk.client

interface AccessTokenProvider {
    fun getAccessToken(): String
}
