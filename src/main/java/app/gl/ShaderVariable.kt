/*
 * Looks up where a named attribute or uniform sits in a linked program, once, at construction, and
 * keeps the result. The private constructor is reached only through the attrib and uniform
 * factories, which fix the lookup kind. handle and location always hold the same value.
 */
package app.gl

import android.opengl.GLES20
import app.glutil.checkLocation

class ShaderVariable private constructor(
    programHandle: Int, kind: VariableKind, private val variableName: String
) {

    private val location: Int = when (kind) {
        VariableKind.ATTRIB -> GLES20.glGetAttribLocation(programHandle, variableName)
        VariableKind.UNIFORM -> GLES20.glGetUniformLocation(programHandle, variableName)
    }

    private val handle: Int

    init {
        // checkLocation is given the raw lookup result, which GL reports as -1 when the name is
        // not an active variable of the program.
        checkLocation(location, variableName)
        handle = location
    }

    private enum class VariableKind {
        ATTRIB,
        UNIFORM
    }

    fun getHandle(): Int {
        return handle
    }

    fun getLocation(): Int {
        return location
    }

    companion object {
        fun attrib(programHandle: Int, variableName: String): ShaderVariable {
            return ShaderVariable(programHandle, VariableKind.ATTRIB, variableName)
        }

        fun uniform(programHandle: Int, variableName: String): ShaderVariable {
            return ShaderVariable(programHandle, VariableKind.UNIFORM, variableName)
        }
    }
}
