/*
 * Callback that reports an uploaded count against a total, both as Long.
 */
package com.a.a.a.callback

interface ProgressListener {
    fun onProgress(uploaded: Long, total: Long)
}
