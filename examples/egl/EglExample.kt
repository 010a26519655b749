/*
 * Walks the EGL and GL helpers through one surface lifecycle on Robolectric's EGL14 and GLES20. It
 * creates an EglCore, wraps a Surface in a window EGL surface and makes it current. It then
 * compiles a vertex shader, looks up an attribute and a uniform, sets a presentation time, swaps
 * and releases, printing each handle and result.
 */
package egl

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import app.gl.Shader
import app.gl.ShaderVariable
import gl.EglCore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Example: plays a caller of the EGL/GL helpers on Robolectric's EGL14 and GLES20, printing each step. */
@RunWith(RobolectricTestRunner::class)
class EglExample {
    @Test
    fun run() {
        println("input: EglCore()")
        val core = EglCore()
        println("input: WindowEglSurface(core, Surface(SurfaceTexture(1)), releaseSurface = true)")
        val surface = Surface(SurfaceTexture(1))
        val window = WindowEglSurface(core, surface, true)
        println("EGL surface: " + window.eglSurface.handle)
        println("input: makeCurrent()")
        // GL calls need a current context, so makeCurrent comes before the shader is created or
        // any location is looked up.
        window.makeCurrent()
        val source = "attribute vec4 aPosition;\nuniform mat4 uMatrix;\nvoid main() { gl_Position = uMatrix * aPosition; }"
        println("input: Shader(GL_VERTEX_SHADER, \"$source\")")
        val shader = Shader(GLES20.GL_VERTEX_SHADER, source)
        println("shader handle: " + shader.getHandle())
        println("input: ShaderVariable.attrib(1, \"aPosition\")")
        println("attribute location: " + ShaderVariable.attrib(1, "aPosition").getLocation())
        println("input: ShaderVariable.uniform(1, \"uMatrix\")")
        println("uniform location: " + ShaderVariable.uniform(1, "uMatrix").getLocation())
        println("input: setPresentationTime(16_666_667)")
        window.setPresentationTime(16_666_667L)
        println("input: swapBuffers()")
        println("swapped: " + window.swapBuffers())
        println("input: shader.delete(), release()")
        // The shader is deleted while the context is still current, before release tears the
        // surface down. The last print shows the EGL handle and the Surface's validity after
        // release.
        shader.delete()
        window.release()
        println("EGL surface after release: " + window.eglSurface.handle + ", Surface valid: " + surface.isValid)
    }
}
