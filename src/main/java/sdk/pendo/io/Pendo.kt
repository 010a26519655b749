/*
 * Namespace for the options type that sessions are configured with.
 */
package sdk.pendo.io

object Pendo {
    /**
     * The options a session is set up with; each screen manager is created with them.
     */
    class PendoOptions
}
