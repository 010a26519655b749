/*
 * Runs one step of a Flutter method call; on success the step must answer result itself, and an
 * exception without a message is answered with its toString.
 */
package chat.bridge

import io.flutter.plugin.common.MethodChannel

/** Runs a step of a method call; anything it throws is answered on result as "500". */
object ConversationRunner {
    fun run(result: MethodChannel.Result, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            ClientRegistry.log("Method call failed: $e")
            result.error("500", e.message ?: e.toString(), null)
        }
    }
}
