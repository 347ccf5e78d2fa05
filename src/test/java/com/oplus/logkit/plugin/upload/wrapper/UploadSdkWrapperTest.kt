package com.oplus.logkit.plugin.upload.wrapper

import android.net.ConnectivityManager
import com.cloud.logservice.api.AccessToken
import com.cloud.logservice.api.ServerInfo
import com.cloud.logservice.body.UploadInfo
import com.cloud.logservice.config.BreakPointCache
import com.cloud.logservice.config.ServerConfig
import com.cloud.sync.sdk.util.Logger
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import stubs.LogServiceStub

/** One test a job, as the host app calls UploadSdkWrapper. */
@RunWith(RobolectricTestRunner::class)
class UploadSdkWrapperTest {
    @get:Rule
    val dir = TemporaryFolder()

    @Before
    fun setUp() {
        Host.init()
        LogServiceStub.calls.clear()
        Host.logs.clear()
    }

    @Test
    fun initLogsRegionAndHostAndPassesSdkLinesOn() {
        // Set before init, which logs the region it reads.
        ShadowSystemProperties.override(RegionUtil.REGION, "IN")
        Host.init()
        Logger.info("Probe") { "sdk line" }

        assertTrue(Host.logs.contains("d UploadSdkWrapper regionMark is IN"))
        assertTrue(Host.logs.contains("d UploadSdkWrapper dnsHost is ${LogServiceStub.host}"))
        assertTrue(Host.logs.contains("i OCloudSdk.Probe sdk line"))
    }

    @Test
    fun initRegionBranches() {
        ShadowSystemProperties.override(RegionUtil.REGION, "US")
        ShadowSystemProperties.override(RegionUtil.VERSION_TYPE, "commercial")
        // An empty device ID is logged as "Empty deviceID".
        Host.init(deviceId = "")
        // In the US region without a commercial version, no host is given.
        ShadowSystemProperties.override(RegionUtil.VERSION_TYPE, "")
        Host.init()
        // An empty region is logged as SG.
        ShadowSystemProperties.override(RegionUtil.REGION, "")
        Host.init()

        assertEquals(
            listOf("regionMark is US", "dnsHost is ${LogServiceStub.host}", "Empty deviceID",
                "regionMark is US", "dnsHost is ", "regionMark is SG", "dnsHost is ${LogServiceStub.host}"),
            Host.logs.filter { it.contains(" UploadSdkWrapper ") }.map { it.substringAfter("UploadSdkWrapper ") })
    }

    @Test
    fun smallFileIsSentInOneRequest() {
        val file = Host.file(dir.root, 5000)
        val outcome = Host.upload(file).await()

        assertEquals(1.0, outcome.progress.last(), 0.0)
        assertArrayEquals(file.readBytes(), LogServiceStub.stored(outcome.key!!))
        assertEquals(1, LogServiceStub.count("small-file-upload"))

        // the fetched server info and token serve the next upload
        LogServiceStub.calls.clear()
        assertNotNull(Host.upload(Host.file(dir.root, 100)).await().key)
        // The fetched server config and token are reused, so the second upload makes one call.
        assertEquals(listOf("small-file-upload"), LogServiceStub.calls.toList())
    }

    @Test
    fun bigFileIsSentInParts() {
        val file = Host.file(dir.root, Host.THREE_PARTS)
        val outcome = Host.upload(file).await()

        // Progress never goes down across parts.
        assertEquals(outcome.progress.sorted(), outcome.progress.toList())
        assertEquals(1.0, outcome.progress.last(), 0.0)
        assertArrayEquals(file.readBytes(), LogServiceStub.stored(outcome.key!!))
        assertEquals(3, LogServiceStub.count("upload-part"))
    }

    @Test
    fun brokenUploadResumesAfterTheLastStoredPart() {
        val file = Host.file(dir.root, Host.THREE_PARTS)
        var broken = false
        val first = Host.upload(file) {
            // while the second part is written, its answer is made an error
            if (it > 0.5 && !broken) {
                broken = true
                LogServiceStub.failNext("upload-part", 500)
            }
        }.await()
        assertEquals(-221, first.errorCode)

        LogServiceStub.calls.clear()
        val second = Host.upload(file).await()

        assertArrayEquals(file.readBytes(), LogServiceStub.stored(second.key!!))
        // The second and third parts are sent again, with no new init.
        assertEquals(2, LogServiceStub.count("upload-part"))
        assertEquals(0, LogServiceStub.count("init-multipart-upload"))
        // The break point is removed once the upload completes.
        assertNull(BreakPointCache.loadBreakPoint(file.absolutePath))
    }

    @Test
    fun expiredTokenIsRenewedAndTheUploadRetried() {
        LogServiceStub.failNext("small-file-upload", LogServiceStub.TOKEN_EXPIRED)
        val outcome = Host.upload(Host.file(dir.root, 100)).await()

        assertNotNull(outcome.key)
        val calls = LogServiceStub.calls
        val retry = calls.lastIndexOf("small-file-upload")
        // A token fetch lies between the failed upload and its retry.
        assertTrue(calls.subList(calls.indexOf("small-file-upload"), retry).contains("get_access_token"))
    }

    @Test
    fun failuresEndWithTheirCodeAndTheWorkerGoesOn() {
        // an interrupt while the worker waits for a request does not hold the next one back
        val worker = Thread.getAllStackTraces().keys.first { it.name == "UploadWorker" }
        // Waits until the worker is blocked in take, so the interrupt hits the wait.
        while (worker.stackTrace.none { it.methodName == "take" }) Thread.sleep(10)
        worker.interrupt()
        // The worker logs the interrupt and goes on taking requests.
        while (Host.logs.none { it.endsWith("UploadWorker InterruptedException") }) Thread.sleep(10)
        assertNotNull(Host.upload(Host.file(dir.root, 100)).await().key)

        LogServiceStub.failNext("small-file-upload", UploadInfo.CODE_SERVER_INFO_EXPIRED)
        LogServiceStub.failNext("get_common_conf", 500)
        val outcomes = listOf(
            Host.upload(Host.file(dir.root, 100)),
            Host.upload(File(dir.root, "missing.log")),
            Host.upload(dir.newFolder()),
            Host.upload(dir.newFile()),
        ).map { it.await().errorCode }
        // A failed server config fetch gives -104, a missing file -114, a directory -113 and an
        // empty file -115.
        assertEquals(listOf(-104, -114, -113, -115), outcomes)

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network the upload fails with -103.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(-103, Host.upload(Host.file(dir.root, 100)).await().errorCode)
    }

    @Test
    fun cancelEndsTheRunningUploadAndTheNextOneWorks() {
        val running = Host.upload(Host.file(dir.root, Host.THREE_PARTS)) {
            // Cancel is called from the progress callback, on the upload's own thread.
            if (it > 0.1) UploadSdkWrapper.cancelUpload()
        }.await()
        assertEquals(-116, running.errorCode)

        assertNotNull(Host.upload(Host.file(dir.root, 100)).await().key)
    }

    @Test
    fun serverUrlIsGivenOutsideTheUsAndInTheUsOnlyForPreOrCommercialVersions() {
        val context = RuntimeEnvironment.getApplication()
        ShadowSystemProperties.override(AppFeatureUtil.FEEDBACK_SERVER_URL, "https://feedback.test")
        ShadowSystemProperties.override(RegionUtil.REGION, "SG")
        assertEquals("https://feedback.test", RegionConfig.getServerUrl(context))
        ShadowSystemProperties.override(RegionUtil.REGION, "US")
        assertEquals("", RegionConfig.getServerUrl(context))
        ShadowSystemProperties.override(RegionUtil.VERSION_TYPE, "pre")
        assertEquals("https://feedback.test", RegionConfig.getServerUrl(context))
    }

    @Test
    fun expiredBreakPointIsDeletedAtStartAndAFreshOneStays() {
        val config = ServerConfig(AccessToken("token", "00"), ServerInfo())
        val old = File(dir.root, "old.log").absolutePath
        val fresh = File(dir.root, "fresh.log").absolutePath
        BreakPointCache.saveBreakPoint(config, BreakPointCache.FileInfo("old-key", "1", old, 10, 0, 5))
        BreakPointCache.saveBreakPoint(config, BreakPointCache.FileInfo("fresh-key", "2", fresh, 10, 0, 5))
        val recordsDir = BreakPointCache::class.java.getDeclaredField("recordsDir").apply { isAccessible = true }
        File(recordsDir.get(null) as String).listFiles()!!.filter { it.readText().contains("old-key") }
            .forEach { it.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L) }

        // init deletes expired break points.
        Host.init()

        assertNull(BreakPointCache.loadBreakPoint(old))
        assertNotNull(BreakPointCache.loadBreakPoint(fresh))
        val deadline = System.currentTimeMillis() + 10_000
        // The delete at the service runs asynchronously, so the test polls for up to ten seconds.
        while ("old-key" !in LogServiceStub.deleted && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("old-key"), LogServiceStub.deleted.toList())
        assertFalse("fresh-key" in LogServiceStub.deleted)
    }
}
