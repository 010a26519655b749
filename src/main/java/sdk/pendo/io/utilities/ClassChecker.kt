/*
 * Checks whether a class can be found without running its static initializers; only
 * ClassNotFoundException becomes false, and other errors propagate.
 */
package sdk.pendo.io.utilities

object ClassChecker {
    fun isClassAvailable(className: String): Boolean = try {
        Class.forName(className, false, ClassChecker::class.java.classLoader)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
