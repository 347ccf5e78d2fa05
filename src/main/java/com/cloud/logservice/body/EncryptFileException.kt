/*
 * Signals a failure while encrypting a file body, as an IOException.
 */
package com.cloud.logservice.body

import java.io.IOException

class EncryptFileException(msg: String) : IOException(msg)
