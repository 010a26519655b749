/*
 * Wraps one GL shader object by its handle. The secondary constructor compiles the source through
 * the companion before the primary constructor runs, so a Shader built from source always holds a
 * successfully compiled object. Once delete is called, the handle must not be used again, and
 * every GLES20 call here needs a current GL context on the calling thread.
 */
package app.gl

import android.opengl.GLES20
import app.glutil.checkGlError

class Shader(private val type: Int, private val handle: Int) {

    constructor(type: Int, source: String) : this(
        type,
        compileShader(type, source)
    )

    fun getHandle(): Int {
        return handle
    }

    fun delete() {
        GLES20.glDeleteShader(handle)
    }

    private companion object ShaderCompiler {
        private fun compileShader(shaderType: Int, source: String): Int {
            val shader = GLES20.glCreateShader(shaderType)
            checkGlError("glCreateShader type=$shaderType")
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val compileStatus = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
            // On failure the shader object is deleted before throwing, and the message carries the
            // type, the info log and the full source.
            if (compileStatus[0] == 0) {
                val errorMsg = "Could not compile shader " +
                        shaderType + ": " + "'" + GLES20.glGetShaderInfoLog(shader) + "'" +
                        " source: " + source
                GLES20.glDeleteShader(shader)
                throw RuntimeException(errorMsg)
            }
            return shader
        }
    }
}
