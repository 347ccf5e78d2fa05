/*
 * Gates and fans out SDK log messages: each call builds the message from a lambda, prefixes the
 * tag, and sends it to both the optional registered handler and Android Log. The shared enabled
 * flag controls verbose and debug output; info, warn and error always emit.
 */
package com.cloud.sync.sdk.util

import android.util.Log
import com.cloud.sync.sdk.client.Logger as LogHandler

object Logger {
    private var enabled = false

    fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    private var logCallback: LogHandler? = null

    fun setLogCallback(callback: LogHandler?) {
        logCallback = callback
    }

    /**
     * logging with level verbose, print only if enabled
     */
    fun verbose(tag: String, logSupplier: () -> String) {
        // The supplier runs only inside this check, so building a message is skipped entirely
        // while logging is disabled.
        if (enabled) {
            val msg = logSupplier()
            val t = "OCloudSdk.$tag"
            logCallback?.verbose(t, msg)
            Log.v(t, msg)
        }
    }

    /**
     * logging with level debug, print only if enabled
     */
    fun debug(tag: String, logSupplier: () -> String) {
        if (enabled) {
            val msg = logSupplier()
            val t = "OCloudSdk.$tag"
            logCallback?.debug(t, msg)
            Log.d(t, msg)
        }
    }

    /**
     * logging with level info
     */
    fun info(tag: String, logSupplier: () -> String) {
        // There is no enabled check here, so the supplier always runs and the line is always
        // written.
        val msg = logSupplier()
        val t = "OCloudSdk.$tag"
        logCallback?.info(t, msg)
        Log.i(t, msg)
    }

    /**
     * logging with level warn
     */
    fun warn(tag: String, logSupplier: () -> String) {
        val msg = logSupplier()
        val t = "OCloudSdk.$tag"
        logCallback?.warn(t, msg)
        Log.w(t, msg)
    }

    /**
     * logging with level error
     */
    fun error(tag: String, logSupplier: () -> String) {
        val msg = logSupplier()
        val t = "OCloudSdk.$tag"
        logCallback?.error(t, msg)
        Log.e(t, msg)
    }
}
