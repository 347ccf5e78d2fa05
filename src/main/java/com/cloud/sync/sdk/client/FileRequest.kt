package com.cloud.sync.sdk.client

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class FileRequest(
    val filePath: String,
    private val uploadMode: Int = 2,
    progressListener: ProgressListener? = null,
    transferCallback: TransferCallback? = null,
    statusChecker: UploadStatusChecker? = null,
    private val priority: Int = 0,
    private val useWeakRef: Boolean = false // if `true`, weak reference of `listener` and `checker`
) {
    private val progressListenerRef = hold(progressListener)
    private val callbackRef = hold(transferCallback)
    private val statusCheckerRef = hold(statusChecker)

    /**
     * Progress callback
     */
    val progressListener: ProgressListener?
        get() = progressListenerRef()

    /**
     * Error(Failed) callback
     */
    val callback: TransferCallback?
        get() = callbackRef()

    /**
     * checker of whether a task is interrupted
     */
    val statusChecker: UploadStatusChecker?
        get() = statusCheckerRef()

    /**
     * retry count
     */
    private var retryCount: Int = 0

    /**
     * is or not of cancel this upload task
     */
    private val cancelled = AtomicBoolean(false)

    /**
     * get is or not of cancel this upload task
     */
    val isCancelled: Boolean
        get() = cancelled.get()

    /**
     * Cancellation is one-way; nothing resets the flag.
     */
    fun cancel() {
        cancelled.getAndSet(true)
    }

    /**
     * increment retry count
     */
    fun incrementRetryCount() {
        ++retryCount
    }

    /**
     * get retry count
     */
    fun getRetryCount(): Int = retryCount

    /**
     * Keeps [value] through a weak reference when useWeakRef is set, else strongly.
     */
    private fun <T> hold(value: T?): () -> T? {
        if (!useWeakRef) return { value }
        val reference = WeakReference(value)
        return { reference.get() }
    }

    /**
     * request is legal or not
     */
    fun isValid(): Boolean {
        // Requires a non-blank path and a status checker, and uploadMode must be 1 or 2. The
        // default uploadMode of 2 passes.
        return filePath.isNotBlank() && statusChecker != null
                && (uploadMode == 1 || uploadMode == 2)
    }
}
