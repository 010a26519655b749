/*
 * Records, once per process, that a Compose session began; only onComposeSessionStarted writes the
 * flag, and only to true.
 */
package sdk.pendo.io.utilities

object ComposeSupport {
    /**
     * True once a screen manager has started a session that uses Compose.
     */
    @Volatile
    var composeSession = false
        private set

    fun onComposeSessionStarted() {
        composeSession = true
    }
}
