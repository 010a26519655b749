/*
 * Helpers that turn GL failures into RuntimeExceptions naming the failing operation or the missing
 * label.
 */
package app.glutil

import android.opengl.GLES20

/**
 * Throws when GL reports an error after [op].
 */
fun checkGlError(op: String) {
    // glGetError returns one recorded error and clears it; if several are set, only one is
    // reported here.
    val error = GLES20.glGetError()
    if (error != GLES20.GL_NO_ERROR) {
        throw RuntimeException("$op: glError 0x" + Integer.toHexString(error))
    }
}

/**
 * Throws when [location] is negative, as GL returns for a name that is not active in the program.
 */
fun checkLocation(location: Int, label: String) {
    if (location < 0) {
        throw RuntimeException("Unable to locate '$label' in program")
    }
}
