/*
 * Forwards debug and info messages to Android's Log under the caller's tag.
 */
package sdk.pendo.io.logging

import android.util.Log

object PendoLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
