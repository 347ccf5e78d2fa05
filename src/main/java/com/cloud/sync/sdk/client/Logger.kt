/*
 * Receives log messages tagged by source, with one method per severity level.
 */
package com.cloud.sync.sdk.client

interface Logger {
    fun verbose(tag: String, msg: String)

    fun debug(tag: String, msg: String)

    fun info(tag: String, msg: String)

    fun warn(tag: String, msg: String)

    fun error(tag: String, msg: String)
}
