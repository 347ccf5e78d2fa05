package com.oplus.logkit.plugin.upload.wrapper

import com.a.a.a.callback.ContinueChecker
import com.a.a.a.callback.ProgressListener
import com.cloud.logservice.body.ChecksumJsonBody
import com.cloud.logservice.body.EncryptedFileBody
import com.cloud.logservice.body.UploadInfo
import com.cloud.logservice.util.AesEncryptor
import com.cloud.sync.sdk.client.CloudStorageClient
import com.cloud.sync.sdk.client.FileRequest
import com.cloud.sync.sdk.client.TransferCallback
import com.cloud.sync.sdk.client.UploadError
import com.cloud.sync.sdk.client.UploadStatusChecker
import com.cloud.sync.sdk.util.Logger
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import okio.Buffer
import org.json.JSONObject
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
import stubs.LogServiceStub

/** The rules and error paths that the upload jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class UploadRulesTest {
    @get:Rule
    val dir = TemporaryFolder()

    @Before
    fun setUp() {
        Host.init()
        // Cleared so the call counts see only this test's requests.
        LogServiceStub.calls.clear()
    }

    private fun checker(canContinue: Boolean) = object : UploadStatusChecker {
        override fun canContinue() = canContinue
    }

    /** Sends a request straight to the SDK; gives the result and the error code it ended with. */
    private fun send(request: (TransferCallback) -> FileRequest): Pair<Int, Int> {
        // Written on the callback thread; the latch makes the write visible once await returns.
        var outcome = 0 to 0
        val done = CountDownLatch(1)
        CloudStorageClient.upload(request(object : TransferCallback {
            override fun onComplete(fileRequest: FileRequest, result: Int, msg: String, uploadInfo: UploadInfo) {
                outcome = result to uploadInfo.errorCode
                done.countDown()
            }
        }))
        assertTrue(done.await(60, TimeUnit.SECONDS))
        return outcome
    }

    @Test
    fun invalidAndDuplicateRequestsAreRefused() {
        val path = Host.file(dir.root, 100).absolutePath
        // A blank path and type 3 are both invalid.
        assertFalse(FileRequest(" ", 1, null, null, checker(true)).isValid())
        assertFalse(FileRequest(path, 3, null, null, checker(true)).isValid())
        // A null status checker also makes a request invalid, so it fails with -101 through the
        // callback.
        assertEquals(2 to -101, send { FileRequest(path, 1, null, it, null) })

        val big = Host.file(dir.root, Host.THREE_PARTS)
        val running = Host.upload(big)
        // While the first upload of this file runs, a second request for the same path gets -102.
        assertEquals(2 to -102, send { FileRequest(big.absolutePath, 1, null, it, checker(true)) })
        assertNotNull(running.await().key)
    }

    @Test
    fun statusIsCheckedBeforeTheFile() {
        val missing = File(dir.root, "missing.log").absolutePath
        // The status check runs first: a stopped request gets -116 even though the file is
        // missing.
        assertEquals(2 to -116, send { FileRequest(missing, 1, null, it, checker(false)) })
    }

    @Test
    fun tokenRetriesStopAfterFive() {
        // Six failures: the first try plus five renewals, so six upload calls and the last error
        // is reported.
        repeat(6) { LogServiceStub.failNext("small-file-upload", LogServiceStub.TOKEN_EXPIRED) }
        val outcome = Host.upload(Host.file(dir.root, 100)).await()

        assertEquals(LogServiceStub.TOKEN_EXPIRED, outcome.errorCode)
        assertEquals(6, LogServiceStub.count("small-file-upload"))
    }

    @Test
    fun expiredServerInfoAndCode222FetchServerInfoAgain() {
        LogServiceStub.failNext("small-file-upload", UploadInfo.CODE_SERVER_INFO_EXPIRED)
        assertNotNull(Host.upload(Host.file(dir.root, 100)).await().key)
        val calls = LogServiceStub.calls
        // After a 402 the server config and a token are fetched, then the upload is sent again.
        assertEquals(listOf("small-file-upload", "get_common_conf", "get_access_token", "small-file-upload"),
            calls.subList(calls.indexOf("small-file-upload"), calls.size))

        // 222 to a token renewal with the held server info fetches it again, once
        calls.clear()
        LogServiceStub.failNext("small-file-upload", LogServiceStub.TOKEN_EXPIRED)
        // A 222 on token renewal fetches the server config once and asks for a token again.
        LogServiceStub.failNext("get_access_token", 222)
        assertNotNull(Host.upload(Host.file(dir.root, 100)).await().key)
        assertEquals(listOf("small-file-upload", "get_access_token", "get_common_conf", "get_access_token", "small-file-upload"),
            calls.toList())

        calls.clear()
        LogServiceStub.failNext("small-file-upload", LogServiceStub.TOKEN_EXPIRED)
        repeat(2) { LogServiceStub.failNext("get_access_token", 222) }
        // A second 222 ends the upload with -104 and no further upload call.
        assertEquals(-104, Host.upload(Host.file(dir.root, 100)).await().errorCode)
        assertEquals(listOf("small-file-upload", "get_access_token", "get_common_conf", "get_access_token"), calls.toList())
    }

    @Test
    fun otherServiceErrorsCarryTheirCodeInTheMessage() {
        // Any code other than 200, 401 or 402 gives -221, with the code in brackets in the
        // message.
        LogServiceStub.failNext("small-file-upload", 500)
        val outcome = Host.upload(Host.file(dir.root, 100)).await()

        assertEquals(-221, outcome.errorCode)
        assertEquals("[500] answer set by the test", outcome.message)
    }

    @Test
    fun multipartInitAndCompletionFailures() {
        val file = Host.file(dir.root, Host.THREE_PARTS)
        LogServiceStub.failNext("init-multipart-upload", 500)
        // A failed init gives -221; a failed completion gives -227.
        assertEquals(-221, Host.upload(file).await().errorCode)
        LogServiceStub.failNext("upload-complete", 500)
        assertEquals(-227, Host.upload(file).await().errorCode)

        // every part is stored, so only the completion is left
        LogServiceStub.calls.clear()
        val outcome = Host.upload(file).await()
        assertArrayEquals(file.readBytes(), LogServiceStub.stored(outcome.key!!))
        // No part is sent again; only the completion call runs.
        assertEquals(0, LogServiceStub.count("upload-part"))
    }

    @Test
    fun checksumBodyIsPaddedAndKeepsItsLength() {
        val body = ChecksumJsonBody()
        // The length is taken before the checksum is known and must not change once it is set.
        val length = body.contentLength()
        body.setChecksum(42)
        val sink = Buffer()
        body.writeTo(sink)

        assertEquals(length, body.contentLength())
        // The CRC is zero-padded to 19 digits, e.g. 42 gives "0000000000000000042", so the body
        // length is fixed.
        assertEquals("{\"OCLOUD-CRC32\":\"0000000000000000042\"}", sink.readUtf8())
    }

    @Test
    fun encryptedBodySendsItsRangeBlockByBlock() {
        val file = Host.file(dir.root, 100_000)
        val key = "000102030405060708090a0b0c0d0e0f"
        val checksum = ChecksumJsonBody()
        val progress = CopyOnWriteArrayList<Long>()
        val body = EncryptedFileBody(file, key, checksum, object : ProgressListener {
            override fun onProgress(uploaded: Long, total: Long) {
                progress += uploaded
            }
        }, null, 32768, 65536)
        val sink = Buffer()
        body.writeTo(sink)
        val sent = sink.readByteArray()

        val plain = file.readBytes()
        val expected = AesEncryptor.encrypt(key, plain, 32768, 32768) + AesEncryptor.encrypt(key, plain, 65536, 32768)
        assertArrayEquals(expected, sent)
        // The CRC covers the encrypted bytes as sent, not the file's bytes.
        assertEquals(CRC32().apply { update(sent) }.value, checksum.getChecksum().toLong())
        // Progress is the file position after each block: 32768 + 32768 = 65536, then 98304.
        assertEquals(listOf(65536L, 98304L), progress.toList())

        // a range that ends within a block sends no byte past its end
        val part = Buffer().also { EncryptedFileBody(file, key, offset = 32768, size = 40000).writeTo(it) }.readByteArray()
        // Size 40000 gives one full block and 40000 - 32768 = 7232 bytes.
        assertArrayEquals(AesEncryptor.encrypt(key, plain, 32768, 32768) + AesEncryptor.encrypt(key, plain, 65536, 7232), part)
    }

    @Test(expected = ContinueChecker.StopException::class)
    fun encryptedBodyStopsWhenAskedTo() {
        val stop = object : ContinueChecker {
            override fun shouldStop() = true
        }
        // The stop check comes before any encryption: "00" is no valid AES key length, yet
        // StopException is thrown.
        EncryptedFileBody(Host.file(dir.root, 100), "00", cancelChecker = stop).writeTo(Buffer())
    }

    @Test
    fun successWithoutKeyIsReportedAsFailure() {
        var code = 0
        val adapter = UploadSdkWrapper.CompleteListenerAdapter(object : UploadSdkWrapper.CompleteCallback {
            override fun onSuccess(status: Int, message: String, key: String) = Unit
            override fun onFailure(status: Int, errorCode: Int, message: String, detail: String) {
                code = errorCode
            }
        })
        // Code 200 without a key still ends as failure -100.
        adapter.onComplete(FileRequest("a"), 1, "", UploadInfo(200, emptyMap(), JSONObject("{\"code\":200}")))
        assertEquals(-100, code)
        code = 0
        // An UploadError with status 200 also gives -100.
        adapter.onComplete(FileRequest("a"), 1, "", UploadError(200, ""))
        assertEquals(-100, code)
    }

    @Test
    fun weakRequestLetsItsListenersGo() {
        val request = FileRequest("a", 1, null, object : TransferCallback {
            override fun onComplete(fileRequest: FileRequest, result: Int, msg: String, uploadInfo: UploadInfo) = Unit
        }, checker(true), useWeakRef = true)
        // Up to 100 GC rounds, about one second, for the weak references to clear.
        repeat(100) { if (request.callback != null) { System.gc(); Thread.sleep(10) } }
        assertNull(request.callback)
        assertNull(request.statusChecker)
    }

    @Test
    fun loggerSkipsVerboseAndDebugWhenOff() {
        val lines = CopyOnWriteArrayList<String>()
        Logger.setLogCallback(object : com.cloud.sync.sdk.client.Logger {
            override fun verbose(tag: String, msg: String) { lines += "v $tag" }
            override fun debug(tag: String, msg: String) { lines += "d $tag" }
            override fun info(tag: String, msg: String) { lines += "i $tag" }
            override fun warn(tag: String, msg: String) { lines += "w $tag" }
            override fun error(tag: String, msg: String) { lines += "e $tag" }
        })
        Logger.setEnabled(false)
        listOf(Logger::verbose, Logger::debug, Logger::info, Logger::warn, Logger::error).forEach { it("T") { "m" } }
        // Tags gain the "OCloudSdk." prefix; with logging off, only info, warn and error get
        // through.
        assertEquals(listOf("i", "w", "e"), lines.filter { it.endsWith(" OCloudSdk.T") }.map { it.take(1) })
    }
}
