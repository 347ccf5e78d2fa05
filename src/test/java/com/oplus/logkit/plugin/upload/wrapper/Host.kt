package com.oplus.logkit.plugin.upload.wrapper

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import stubs.LogServiceStub

/** What one upload through UploadSdkWrapper ended with. */
class Outcome {
    /**
     * Filled from the upload thread and read from the test thread, hence the thread-safe list and
     * volatile fields.
     */
    val progress = CopyOnWriteArrayList<Double>()
    @Volatile var key: String? = null
    @Volatile var errorCode: Int? = null
    @Volatile var message = ""
    val done = CountDownLatch(1)

    /**
     * Fails the test when no result arrives within 60 seconds.
     */
    fun await(): Outcome = apply { assertTrue("no result", done.await(60, TimeUnit.SECONDS)) }
}

/** Does the host app's part in the tests: the device's settings, init and upload. */
object Host {
    val logs = CopyOnWriteArrayList<String>()

    fun init(deviceId: String = "device-1") {
        // Set before init, because init reads the host.
        ShadowSystemProperties.override(AppFeatureUtil.DNS_HOST, LogServiceStub.host)
        // Set before init so the device ID is in place when the SDK starts.
        UploadSdkWrapper.setDeviceInfo(deviceId)
        UploadSdkWrapper.init(true, RuntimeEnvironment.getApplication(), object : UploadSdkWrapper.LogCallback {
            override fun log(level: String, tag: String, msg: String) {
                logs += "$level $tag $msg"
            }
        })
    }

    /** [onProgress] runs on the upload's thread with each progress value. */
    fun upload(file: File, onProgress: (Double) -> Unit = {}): Outcome {
        val outcome = Outcome()
        UploadSdkWrapper.upload(file.absolutePath, object : UploadSdkWrapper.ProgressCallback {
            override fun onProgress(filePath: String, progress: Double) {
                outcome.progress += progress
                onProgress(progress)
            }
        }, object : UploadSdkWrapper.CompleteCallback {
            override fun onSuccess(status: Int, message: String, key: String) {
                outcome.key = key
                outcome.done.countDown()
            }

            override fun onFailure(status: Int, errorCode: Int, message: String, detail: String) {
                outcome.errorCode = errorCode
                outcome.message = message
                outcome.done.countDown()
            }
        })
        return outcome
    }

    /**
     * Random content, so a part sent in the wrong place breaks the byte comparison.
     */
    fun file(dir: File, size: Int): File = File.createTempFile("log", ".txt", dir).apply { writeBytes(Random.nextBytes(size)) }

    /** Parts are 1 MiB: this file goes as three. */
    const val THREE_PARTS = 2 * 1024 * 1024 + 300_000
}
