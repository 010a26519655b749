/*
 * Holds one process-wide flag that the host sets; it is volatile, so a write on one thread is seen
 * by reads on any other.
 */
package sdk.pendo.io.sdk.react

/**
 * The host platform's state: whether the app is a Compose design partner, whose screens also name
 * their drawer and sheet states.
 */
object PlatformStateManager {
    @Volatile
    private var composeDesignPartner = false

    fun setComposeDesignPartner(value: Boolean) {
        composeDesignPartner = value
    }

    fun isComposeDesignPartner(): Boolean = composeDesignPartner
}
