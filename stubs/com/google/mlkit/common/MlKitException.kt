// Stand-in for the on-device ML library's MlKitException (com.google.mlkit.common): called members only.
package com.google.mlkit.common

/**
 * The error code is dropped here, unlike ML Kit, which keeps it for getErrorCode.
 */
class MlKitException(message: String, errorCode: Int) : Exception(message) {
    companion object {
        const val INVALID_ARGUMENT = 3
    }
}
