/*
 * Reports whether the active network is connected, using the context held in the SDK options.
 */
package com.cloud.sync.sdk.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import com.cloud.sync.sdk.client.CloudStorageManager

object NetworkUtil {
    @SuppressLint("MissingPermission")
    fun isNetworkConnected(): Boolean {
        val context = CloudStorageManager.sdkOptions.context
        val connectManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any exception from the lookup yields false; the service lookup and cast above sit
        // outside this guard.
        return try {
            val activeNetInfo = connectManager.activeNetworkInfo
            activeNetInfo != null && activeNetInfo.isConnected
        } catch (e: Exception) {
            false
        }
    }
}
