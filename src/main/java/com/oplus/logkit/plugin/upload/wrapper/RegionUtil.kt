package com.oplus.logkit.plugin.upload.wrapper

import com.cloud.sync.sdk.util.SystemPropertyUtil

/**
 * The device's region and version kind, read from system properties.
 */
object RegionUtil {
    internal const val REGION = "persist.sys.region"
    internal const val VERSION_TYPE = "ro.build.version.type"

    /**
     * Exact, case-sensitive match; an empty property makes every check here false.
     */
    fun isUsRegion(): Boolean = region() == "US"

    fun isIndia(): Boolean = region() == "IN"

    fun isCommercialVersion(): Boolean = versionType() == "commercial"

    fun isPreOrDebugVersion(): Boolean = versionType().let { it == "pre" || it == "debug" }

    /**
     * Read with no context on each call, so a changed property takes effect at once.
     */
    private fun region() = SystemPropertyUtil.getSystemProperty(null, REGION)

    private fun versionType() = SystemPropertyUtil.getSystemProperty(null, VERSION_TYPE)
}
