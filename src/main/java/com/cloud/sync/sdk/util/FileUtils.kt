package com.cloud.sync.sdk.util

import java.io.File

object FileUtils {

    fun mkdirs(path: String): Boolean {
        val dir = File(path)
        // True when the directory already exists; false when the path is a plain file.
        return dir.isDirectory || dir.mkdirs()
    }

    /**
     * Creates the directory when it is missing; a failed write is logged, not thrown.
     */
    fun writeBytes(dir: String, name: String, bytes: ByteArray) {
        try {
            // The result of mkdirs is not checked; a missing directory shows up as a failed write.
            mkdirs(dir)
            File(dir, name).writeBytes(bytes)
        } catch (e: Exception) {
            Logger.warn("FileUtils") { "write failed: $e" }
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    fun readBytes(dir: String, name: String): ByteArray? {
        val file = File(dir, name)
        return try {
            // A directory or a missing path gives null.
            if (file.isFile) file.readBytes() else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * False when the file is missing or cannot be deleted.
     */
    fun deleteFile(dir: String, name: String): Boolean = File(dir, name).delete()

    /**
     * Null when the directory is missing or is not a directory.
     */
    fun listFiles(dir: String): Array<File>? = File(dir).listFiles()

    /**
     * Shortens a path for logs to its file name, e.g. "/a/b/c.log" gives ".../c.log".
     */
    fun maskPath(path: String?): String {
        // Null and "" both give "".
        if (path.isNullOrEmpty()) return ""
        return ".../" + File(path).name
    }
}
