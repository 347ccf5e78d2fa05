/*
 * Chooses the feedback upload server URL from region and build checks, returning an empty string
 * when no branch fetches one.
 */
package com.oplus.logkit.plugin.upload.wrapper

import android.content.Context

object RegionConfig {

    @JvmStatic
    fun getServerUrl(context: Context): String {
        var serverUrl = ""
        // In the US region a URL is fetched only when either build check passes; otherwise the
        // empty default is returned.
        if (RegionUtil.isUsRegion()) {
            if (RegionUtil.isCommercialVersion() || RegionUtil.isPreOrDebugVersion()) {
                UploadSdkWrapper.log("d", "RegionConfig", "It is pre or debug version of US")
                serverUrl = AppFeatureUtil.getFeedbackServerUrl(context)
            } else {
                UploadSdkWrapper.log("d", "RegionConfig", "Commercial version for US, upload is not support")
            }
        } else {
            serverUrl = AppFeatureUtil.getFeedbackServerUrl(context)
        }
        return serverUrl
    }
}
