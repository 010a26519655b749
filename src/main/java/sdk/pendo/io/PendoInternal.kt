/*
 * Builds the session's screen manager, always the Compose variant, and keeps it for later lookup.
 */
package sdk.pendo.io

import sdk.pendo.io.compose.ComposeScreenManager
import sdk.pendo.io.screenmanager.BaseScreenManager

object PendoInternal {
    /**
     * Volatile, so a manager stored on one thread is visible to readers on other threads; it is
     * null until createScreenManager runs.
     */
    @Volatile
    private var screenManager: BaseScreenManager? = null

    /**
     * Creates the session's screen manager; the caller initializes and starts it.
     */
    fun createScreenManager(options: Pendo.PendoOptions): BaseScreenManager =
        ComposeScreenManager(options).also { screenManager = it }

    fun getScreenManager(): BaseScreenManager? = screenManager
}
