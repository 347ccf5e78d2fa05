/*
 * Interface for polling whether to stop, plus StopException, an IOException subtype.
 */
package com.a.a.a.callback

import java.io.IOException

interface ContinueChecker {
    fun shouldStop(): Boolean

    class StopException : IOException()
}
