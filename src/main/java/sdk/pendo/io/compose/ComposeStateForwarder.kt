/*
 * Passes composable state objects to the active screen manager, if it handles Compose.
 */
package sdk.pendo.io.compose

import sdk.pendo.io.PendoInternal

object ComposeStateForwarder {
    fun forwardState(state: Any) {
        (PendoInternal.getScreenManager() as? ComposeScreenManager)?.handleComposableState(state)
    }
}
