/*
 * Callback interface taking an upload info and a nullable chunk byte array.
 */
package com.a.a.a.callback

import com.cloud.logservice.body.UploadInfo

interface ChunkListener {
    fun onChunk(uploadInfo: UploadInfo, data: ByteArray?)
}
