package com.cloud.sync.sdk.util

import com.cloud.sync.sdk.client.CloudStorageManager

object DeviceInfo {
    private const val OTA_VERSION = "ro.build.version.ota"

    /**
     * The device ID given through SdkOptionsBuilder.setDeviceId.
     */
    fun imei(): String? = CloudStorageManager.sdkOptions.deviceId

    /**
     * No context, so the property is read without one.
     */
    fun getOtaVersion(): String = SystemPropertyUtil.getSystemProperty(null, OTA_VERSION)
}
