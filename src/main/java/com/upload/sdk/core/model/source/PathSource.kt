package com.upload.sdk.core.model.source

/**
 * The local file behind an upload request.
 */
class PathSource(val path: String)
