// The host app's part, as a short example run under Robolectric: it starts the stand-in log service
// from stubs/, points the device's DNS host setting at it and sends the files that -Dfiles names.
package example

import com.oplus.logkit.plugin.upload.wrapper.AppFeatureUtil
import com.oplus.logkit.plugin.upload.wrapper.UploadSdkWrapper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import stubs.LogServiceStub

@RunWith(RobolectricTestRunner::class)
class UploadExample {

    @Test
    fun sendFiles() {
        // A missing or empty -Dfiles gives no paths, so the latch starts at zero and the await
        // below returns at once.
        val paths = System.getProperty("files").orEmpty().split(',').filter { it.isNotBlank() }
        // The upload host is read from this system property, so it is set before init.
        ShadowSystemProperties.override(AppFeatureUtil.DNS_HOST, LogServiceStub.host)
        UploadSdkWrapper.setDeviceInfo("example-device")
        UploadSdkWrapper.init(true, RuntimeEnvironment.getApplication(), object : UploadSdkWrapper.LogCallback {
            override fun log(level: String, tag: String, msg: String) = println("log $level $tag: $msg")
        })
        val done = CountDownLatch(paths.size)
        for (path in paths.map { File(it).absolutePath }) {
            UploadSdkWrapper.upload(path, object : UploadSdkWrapper.ProgressCallback {
                override fun onProgress(filePath: String, progress: Double) = println("progress $filePath $progress")
            }, object : UploadSdkWrapper.CompleteCallback {
                override fun onSuccess(status: Int, message: String, key: String) {
                    // Null when the service holds nothing under the key.
                    val same = LogServiceStub.stored(key)?.contentEquals(File(path).readBytes())
                    println("onSuccess $path status=$status key=$key, the service holds the same bytes: $same")
                    done.countDown()
                }

                override fun onFailure(status: Int, errorCode: Int, message: String, detail: String) {
                    println("onFailure $path status=$status errorCode=$errorCode $message")
                    done.countDown()
                }
            })
        }
        // Returns after five minutes even if some uploads have not ended; those print no result
        // line.
        done.await(5, TimeUnit.MINUTES)
    }
}
