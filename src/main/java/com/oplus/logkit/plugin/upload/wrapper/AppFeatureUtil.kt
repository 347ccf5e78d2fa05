package com.oplus.logkit.plugin.upload.wrapper

import android.content.Context
import com.cloud.sync.sdk.util.SystemPropertyUtil

/**
 * Server addresses that the device's settings give, as system properties.
 */
object AppFeatureUtil {
    /**
     * The tests override these keys through ShadowSystemProperties.
     */
    internal const val DNS_HOST = "persist.sys.log.upload.host"
    internal const val FEEDBACK_SERVER_URL = "persist.sys.feedback.server.url"

    /**
     * Host, with an optional port, of the log service.
     */
    fun getDnsHost(context: Context): String = SystemPropertyUtil.getSystemProperty(context, DNS_HOST)

    /**
     * Returns whatever the property holds, with no check of its form.
     */
    fun getFeedbackServerUrl(context: Context): String =
        SystemPropertyUtil.getSystemProperty(context, FEEDBACK_SERVER_URL)
}
