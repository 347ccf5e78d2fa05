package com.cloud.sync.sdk.client

import android.content.Context

class SdkOptions private constructor(cxt: Context, serverHost: String) {

    /**
     * The builder holds a single instance, so build() returns that same object, and setters called
     * later still change it.
     */
    class SdkOptionsBuilder(context: Context, host: String) {
        private val options: SdkOptions = SdkOptions(context, host)

        /**
         * Access ID
         * @return The SdkOptionsBuilder object.
         */
        fun setAccessId(accessId: String?): SdkOptionsBuilder {
            options.accessId = accessId
            return this
        }

        /**
         * Sets the https switch
         * @return The SdkOptionsBuilder object.
         */
        fun setSecure(secure: Boolean): SdkOptionsBuilder {
            options.secure = secure
            return this
        }

        /**
         * Replaces the default empty region mark.
         */
        fun setRegionMark(regionMark: String): SdkOptionsBuilder {
            options.regionMark = regionMark
            return this
        }

        fun setLogger(logger: Logger?): SdkOptionsBuilder {
            options.logger = logger
            return this
        }

        /**
         * Turns verbose and debug logging on or off.
         */
        fun setLogEnabled(logEnabled: Boolean): SdkOptionsBuilder {
            options.logEnabled = logEnabled
            return this
        }

        /**
         * Device ID sent with each access token request.
         */
        fun setDeviceId(deviceId: String?): SdkOptionsBuilder {
            options.deviceId = deviceId
            return this
        }

        fun build(): SdkOptions = options
    }

    /**
     * 服务域名
     */
    val host = serverHost

    /**
     * Access ID
     */
    var accessId: String? = null

    /**
     * 是否使用https
     */
    var secure: Boolean = false

    /**
     * 地域简称
     */
    var regionMark: String = ""

    /**
     * 服务根路径，默认为空
     */
    val basePath: String = ""

    /**
     * Provider实现，默认为空
     */
    val accessTokenProvider: AccessTokenProvider? = null

    /**
     * 单次任务最大并发上传分片数量，默认10
     */
    val maxConcurrency: Int = 10

    /**
     * Logger
     */
    var logger: Logger? = null

    /**
     * 是否输出 verbose、debug 日志
     */
    var logEnabled: Boolean = false

    /**
     * 设备 ID
     */
    var deviceId: String? = null

    /**
     * Get application context
     */
    val context: Context = cxt.applicationContext ?: cxt
}
