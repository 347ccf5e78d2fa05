/*
 * Streams size bytes of a file, starting at offset, as a request body, encrypting each chunk read
 * with AesEncryptor before writing it. A CRC32 is computed over the encrypted bytes as they reach
 * the sink. When the slice is done, it is stored in checksumBody, so that body holds the real
 * checksum only after this one has been written. Progress and cancellation are checked once per
 * chunk.
 */
package com.cloud.logservice.body

import com.a.a.a.callback.ContinueChecker
import com.a.a.a.callback.ProgressListener
import com.cloud.logservice.util.AesEncryptor
import com.cloud.sync.sdk.util.FileUtils
import com.cloud.sync.sdk.util.Logger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class EncryptedFileBody(
    private val file: File,
    private val aesKey: String,
    private val checksumBody: ChecksumJsonBody? = null,
    private val progressListener: ProgressListener? = null,
    private val cancelChecker: ContinueChecker? = null,
    private val offset: Long = 0,
    private val size: Long = file.length()) : RequestBody() {

    override fun contentLength(): Long = size

    override fun contentType(): MediaType? = "application/octet-stream".toMediaTypeOrNull()

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val crc = CRC32()
        // The CRC covers the encrypted output, not the file's plain bytes.
        val out = CheckedOutputStream(sink.outputStream(), crc)
        val randomAccessFile = RandomAccessFile(file, "r")

        randomAccessFile.seek(offset)
        randomAccessFile.use { raf ->
            val buffer = ByteArray(BUFF_SIZE)
            var n: Int = 0
            var transferSize: Long = 0
            while (true) {
                // stop before each chunk when cancellation was requested
                if (cancelChecker != null && cancelChecker.shouldStop()) {
                    sink.close()
                    throw ContinueChecker.StopException()
                }
                // The read length is capped by what remains of the slice: for size 70000 the reads
                // ask for 32768, 32768, then 4464.
                if (raf.read(buffer, 0, minOf(BUFF_SIZE.toLong(), size - transferSize).toInt()).also { n = it } != -1) {
                    try {
                        // Each chunk of up to 32 KiB is encrypted on its own. Reads stop at
                        // offset + size, so the last chunk holds only the bytes left.
                        val encrypted = AesEncryptor.encrypt(aesKey, buffer, 0, n)
                        out.write(encrypted, 0, encrypted.size)
                    } catch (e: NumberFormatException) {
                        // Wrapping keeps the failure an IOException, matching the exception
                        // writeTo declares.
                        throw EncryptFileException("NumberFormatException")
                    }
                    transferSize += n.toLong()
                    // Progress is absolute within the file: with offset 100000, the first full
                    // chunk reports 132768 of file.length().
                    progressListener?.onProgress(offset + transferSize, file.length())

                    if (transferSize >= size) {
                        break
                    }
                } else {
                    break
                }
            }
        }

        // Reached only when the loop ends normally; a cancellation throws earlier and leaves the
        // checksum unchanged.
        checksumBody?.setChecksum(crc.value)
        Logger.warn("EncryptFileBody") {
            "offset=$offset size=$size checksum=${checksumBody?.getChecksum()} ${FileUtils.maskPath(file.absolutePath)}"
        }
    }

    companion object {
        internal const val BUFF_SIZE = 32 * 1024
    }
}
