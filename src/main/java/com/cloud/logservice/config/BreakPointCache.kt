/*
 * Stores upload resume records and the server config as JSON files under the app's files
 * directory. Each file is named by Base64-encoding a prefix joined to the reversed key.
 * saveBreakPoint, loadBreakPoint and deleteBreakPoint share one record per local absolute path
 * under recordsDir. deleteExpiredBreakPoints scans recordsDir and asks the DeleteCacheFileService
 * to drop the server copy behind each stale record before deleting the record. The server config
 * lives in a single file in cacheRootDir.
 */
package com.cloud.logservice.config

import com.cloud.logservice.api.AccessToken
import com.cloud.logservice.api.DeleteCacheFileService
import com.cloud.logservice.api.ServerFileInfo
import com.cloud.logservice.api.ServerInfo
import com.cloud.sync.sdk.client.CloudStorageManager
import com.cloud.sync.sdk.util.FileUtils
import com.cloud.sync.sdk.util.Base64Util
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.util.Date

/**
 * Caching of breakpoints
 */
internal object BreakPointCache {

    /**
     * Json serializer & deserializer
     */
    private val gson = Gson()

    /**
     * The root directory of the cached data
     */
    private val cacheRootDir: String

    /**
     * The directory path of the breakpoint data
     */
    private val recordsDir: String

    /**
     * One resume record: the server info and token in use at save time, plus the file state.
     * deleteExpiredBreakPoints rebuilds a ServerConfig from the first two.
     */
    data class BreakPointInfo(
        @SerializedName("serverInfo") val serverInfo: ServerInfo,
        @SerializedName("accessToken") val accessToken: AccessToken,
        @SerializedName("fileInfo") val fileInfo: FileInfo
    )

    /**
     * fileSize and lastModify describe the local file as it was when create ran. uploadProgress is
     * stored under the JSON key "progress".
     */
    data class FileInfo(
        @SerializedName("fileNameInServer") val fileNameInServer: String,
        @SerializedName("uploadId") val uploadId: String,
        @SerializedName("absolutePath") val absolutePath: String,
        @SerializedName("fileSize") val fileSize: Long,
        @SerializedName("lastModify") val lastModify: Long,
        @SerializedName("progress") val uploadProgress: Long
    ) {
        companion object {
            fun create(
                serverFileInfo: ServerFileInfo,
                file: File,
                uploadProgress: Long
            ): FileInfo {
                // For a file that does not exist, File.length() and lastModified() both return 0,
                // so such a record stores zeros.
                return FileInfo(
                    fileNameInServer = serverFileInfo.fileNameInServer,
                    uploadId = serverFileInfo.uploadId,
                    absolutePath = file.absolutePath,
                    fileSize = file.length(),
                    lastModify = file.lastModified(),
                    uploadProgress = uploadProgress
                )
            }
        }
    }

    /**
     * Runs on the object's first use and reads CloudStorageManager.sdkOptions, so those options
     * must already be set by then.
     */
    init {
        cacheRootDir = CloudStorageManager.sdkOptions.context.filesDir.absolutePath
        // Records live in their own subdirectory, so the server config saved in cacheRootDir is
        // never scanned by deleteExpiredBreakPoints.
        recordsDir = "$cacheRootDir/recorders/"

        FileUtils.mkdirs(recordsDir)
    }

    /**
     * 保存断点
     *
     * @param serverConfig Server info, Access Token
     * @param fileInfo     File info
     */
    fun saveBreakPoint(serverConfig: ServerConfig, fileInfo: FileInfo) {
        // Saving again for the same absolutePath overwrites the earlier record, because the file
        // name depends only on that path.
        val breakPointInfo = BreakPointInfo(
            serverInfo = serverConfig.serverInfo,
            accessToken = serverConfig.accessToken,
            fileInfo = fileInfo
        )

        // If buildFileName returns null, nothing is written.
        gson.toJson(breakPointInfo)?.let { json ->
            buildFileName("upload-v2", fileInfo.absolutePath)?.let { name ->
                FileUtils.writeBytes(recordsDir, name, json.toByteArray(StandardCharsets.UTF_8))
            }
        }
    }

    /**
     * 加载断点上传信息
     *
     * @param absolutePath File absolute path
     * @return [BreakPointInfo]
     */
    fun loadBreakPoint(absolutePath: String): BreakPointInfo? {
        // Returns null when the name cannot be built, the file cannot be read, or the JSON fails
        // to parse. Parse errors are printed and swallowed.
        buildFileName("upload-v2", absolutePath)?.let { name ->
            FileUtils.readBytes(recordsDir, name)?.let {
                val json = String(it, StandardCharsets.UTF_8)
                try {
                    return gson.fromJson(json, BreakPointInfo::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return null
    }

    /**
     * 删除断点信息
     *
     * @param absolutePath File absolute path
     */
    fun deleteBreakPoint(absolutePath: String) {
        // Uses the same name derivation as save and load, so it removes exactly the record for
        // absolutePath.
        buildFileName("upload-v2", absolutePath)?.let { name ->
            FileUtils.deleteFile(recordsDir, name)
        }
    }

    /**
     * 检查未完成，但过期的分片记录并执行删除
     */
    fun deleteExpiredBreakPoints(service: DeleteCacheFileService) {
        // A listing error or a null listing ends the scan before anything is deleted.
        val files: Array<File>
        try {
            files = FileUtils.listFiles(recordsDir) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // the first failure stops the whole scan
        try {
            for (file in files) {
                // Skips subdirectories and any record modified within the last two days.
                if (!file.isFile || !isExpired(file)) continue

                val content = ByteArray(file.length().toInt())
                FileInputStream(file).use {
                    // An empty record file gives a zero-length buffer, so read returns 0 and the
                    // file is left in place.
                    if (it.read(content) == 0) return@use

                    val json = String(content, StandardCharsets.UTF_8)
                    val breakPointInfo: BreakPointInfo = gson.fromJson(json, BreakPointInfo::class.java)
                    val fileInfo = breakPointInfo.fileInfo

                    // Gson fills fields by reflection and leaves missing keys null even when the
                    // Kotlin types are non-null, so records without these keys are skipped here.
                    if (breakPointInfo.accessToken == null || breakPointInfo.serverInfo == null) return@use

                    val serverConfig = ServerConfig(
                        accessToken = breakPointInfo.accessToken,
                        serverInfo = breakPointInfo.serverInfo
                    )
                    // The server copy is removed first. The local record is deleted only after
                    // deleteCacheFile returns, so if that call throws, the record stays and is
                    // retried on a later scan.
                    service.deleteCacheFile(fileInfo.fileNameInServer, fileInfo.absolutePath, serverConfig)

                    file.delete()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // records expire two days after their last modification
    private fun isExpired(file: File): Boolean {
        // 172800000 ms is 2 × 24 × 3600 × 1000. A record last modified at time T counts as expired
        // once the clock passes T + 172800000.
        return file.lastModified() + 172800000L < Date().time
    }

    private fun buildFileName(prefix: String, name: String): String? {
        // Example: prefix "upload-v2" with path "/a/b.log" gives the source "upload-v2_._gol.b/a/"
        // before encoding.
        val source = "${prefix}_._${name.reversed()}"
        val result = Base64Util.encodeString(source)
        // An empty encoding becomes null, and every caller then skips its file operation.
        return if (result.isEmpty()) null else result
    }

    /*----------------------------------------------------------------------------------------------------------------*
     * Save and load server config
     *----------------------------------------------------------------------------------------------------------------*/

    fun saveServerConfig(serverConfig: ServerConfig) {
        // The name comes from the constant key "server-config", so each save replaces the single
        // config file.
        gson.toJson(serverConfig)?.let { json ->
            buildFileName("config", "server-config")?.let { name ->
                FileUtils.writeBytes(cacheRootDir, name, json.toByteArray(StandardCharsets.UTF_8))
            }
        }
    }

    /**
     * Returns null when no config was saved, the file cannot be read, or its JSON fails to parse.
     */
    fun loadServerConfig(): ServerConfig? {
        buildFileName("config", "server-config")?.let { name ->
            FileUtils.readBytes(cacheRootDir, name)?.let {
                try {
                    val json = String(it, StandardCharsets.UTF_8)
                    return gson.fromJson(json, ServerConfig::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }
}
