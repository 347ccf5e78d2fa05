/*
 * Adapts the cloud storage SDK for log upload: init builds SDK options from region, DNS host and
 * device id, upload wraps app callbacks into an SDK request, and results and SDK log lines flow
 * back through the adapter classes. The object holds shared state: the log callback stored by
 * init, and the device id, which reaches the options only if setDeviceInfo runs before init.
 */
package com.oplus.logkit.plugin.upload.wrapper

import android.content.Context
import android.util.Log
import com.cloud.sync.sdk.client.CloudStorageClient
import com.cloud.sync.sdk.client.FileRequest as SyncRequest
import com.cloud.sync.sdk.client.Logger as LogHandler
import com.cloud.sync.sdk.client.ProgressListener
import com.cloud.sync.sdk.client.SdkOptions
import com.cloud.sync.sdk.client.TransferCallback as CompleteListener
import com.cloud.sync.sdk.client.UploadStatusChecker
import com.cloud.logservice.body.UploadInfo

object UploadSdkWrapper {

    private var deviceId: String = ""

    private var callback: LogCallback? = null

    fun init(enableUpdate: Boolean, applicationContext: Context, logCallback: LogCallback?) {
        callback = logCallback
        var dnsHost = AppFeatureUtil.getDnsHost(applicationContext)
        // The region mark defaults to IN for India and SG otherwise; a US region overrides both
        // below.
        var regionMark: String = if (RegionUtil.isIndia()) {
            "IN"
        } else {
            "SG"
        }
        if (RegionUtil.isUsRegion()) {
            regionMark = "US"
            // For US builds failing both checks the DNS host is blanked, matching RegionConfig
            // returning no server URL in that case.
            if (!RegionUtil.isCommercialVersion() && !RegionUtil.isPreOrDebugVersion()) {
                dnsHost = ""
            }
        }
        callback?.log("d", "UploadSdkWrapper", "regionMark is $regionMark")
        callback?.log("d", "UploadSdkWrapper", "dnsHost is $dnsHost")
        try {
            val builder = SdkOptions.SdkOptionsBuilder(applicationContext, dnsHost)
                .setLogEnabled(true)
                .setRegionMark(regionMark)
                .setLogger(LogBridge())
            // deviceId is read only here, so a later setDeviceInfo call does not reach an SDK that
            // is already initialized.
            if (deviceId.isNotEmpty()) {
                builder.setDeviceId(deviceId)
            } else {
                callback?.log("e", "UploadSdkWrapper", "Empty deviceID")
            }
            CloudStorageClient.initialize(builder.build())
        } catch (e: IllegalArgumentException) {
            Log.e("UploadSdkWrapper", "OCloudSyncAgent error:" + e.message)
        } catch (t: Throwable) {
            Log.e("UploadSdkWrapper", "OCloudSyncAgent error:" + t.message)
        }
    }

    fun setDeviceInfo(deviceInfo: String) {
        deviceId = deviceInfo
    }

    /**
     * Each call sends a new request, and the app's progress and completion callbacks are wrapped
     * in adapters that implement the SDK listener types.
     */
    fun upload(filePath: String, progressCallback: ProgressCallback, completeCallback: CompleteCallback) {
        val syncRequest = SyncRequest(filePath,
            1, ProgressListenerAdapter(progressCallback),
            CompleteListenerAdapter(completeCallback),
            AlwaysTrueCondition()
        )
        CloudStorageClient.upload(syncRequest)
    }

    fun cancelUpload() {
        CloudStorageClient.cancelAllUpload()
    }

    /**
     * Forwards a log line to the registered callback, if any.
     */
    @JvmStatic
    fun log(level: String, tag: String, msg: String) {
        callback?.log(level, tag, msg)
    }

    /**
     * Maps SDK log levels to the single-letter level codes of log(), so SDK output reaches the app
     * only once init has stored a callback.
     */
    private class LogBridge : LogHandler {
        override fun verbose(tag: String, msg: String) {
            UploadSdkWrapper.log("v", tag, msg)
        }

        override fun debug(tag: String, msg: String) {
            UploadSdkWrapper.log("d", tag, msg)
        }

        override fun info(tag: String, msg: String) {
            UploadSdkWrapper.log("i", tag, msg)
        }

        override fun warn(tag: String, msg: String) {
            UploadSdkWrapper.log("w", tag, msg)
        }

        override fun error(tag: String, msg: String) {
            UploadSdkWrapper.log("e", tag, msg)
        }
    }

    class AlwaysTrueCondition : UploadStatusChecker {
        /**
         * Answers true on every call, so this checker never reports that the upload should stop.
         */
        override fun canContinue(): Boolean {
            return true
        }
    }

    class ProgressListenerAdapter(private val progressCallback: ProgressCallback) : ProgressListener {
        override fun onProgress(filePath: String, progress: Double) {
            progressCallback.onProgress(filePath, progress)
        }
    }

    class CompleteListenerAdapter(private val completeCallback: CompleteCallback) : CompleteListener {
        /**
         * Result 1 counts as success: the string under data.key in the response JSON is passed on
         * with status 200. A missing JSON, a missing field or a non-string key gives failure 400
         * with code -100. Any other result gives 400 with the response's own error code. The
         * detail argument is always empty.
         */
        override fun onComplete(request: SyncRequest, result: Int, msg: String, response: UploadInfo) {
            if (result == 1) {
                try {
                    val json = response.getResponseJson()
                    if (json != null) {
                        val key = json.getJSONObject("data").get("key") as String
                        completeCallback.onSuccess(200, msg, key)
                    } else {
                        completeCallback.onFailure(400, -100, "$msg : no response json", "")
                    }
                } catch (exception: Exception) {
                    completeCallback.onFailure(400, -100, "$msg : $exception", "")
                }
            } else {
                completeCallback.onFailure(400, response.errorCode, msg, "")
            }
        }
    }

    interface CompleteCallback {
        fun onSuccess(status: Int, message: String, key: String)

        fun onFailure(status: Int, errorCode: Int, message: String, detail: String)
    }

    interface ProgressCallback {
        fun onProgress(filePath: String, progress: Double)
    }

    interface LogCallback {
        fun log(level: String, tag: String, msg: String)
    }
}
