/*
 * Sets up EGL once in the constructor: the default display, one RGBA8888 config usable for GLES 2
 * and for recording, and a GLES 2 context. Surfaces are then created from that config, made
 * current with that context, swapped and released. Any failing step throws RuntimeException,
 * except swapBuffers, which returns false.
 */
package gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.view.Surface
import surface.EglSurface
import surface.EglSurfaces

/**
 * The EGL display, a recordable RGBA8888 config and an OpenGL ES 2 context, with the surface calls
 * the EGL surface wrappers make.
 */
class EglCore {
    private val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val config: EGLConfig
    private val context: EGLContext

    init {
        val version = IntArray(2)
        // eglInitialize writes the major and minor versions into version[0] and version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw RuntimeException("unable to initialize EGL14")
        }
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a video encoder.
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw RuntimeException("unable to find an RGBA8888 ES2 EGL config")
        }
        // A count above zero guarantees that the first slot is filled.
        config = configs[0]!!
        context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        checkEglError("eglCreateContext")
    }

    fun createWindowSurface(surface: Surface): EglSurface {
        // Every surface uses the same config as the context, so the two stay compatible for
        // eglMakeCurrent.
        val eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        checkEglError("eglCreateWindowSurface")
        return EglSurface(eglSurface ?: throw RuntimeException("eglCreateWindowSurface returned null"))
    }

    fun makeCurrent(eglSurface: EglSurface) {
        // The same surface is bound for both drawing and reading.
        if (!EGL14.eglMakeCurrent(display, eglSurface.handle, eglSurface.handle, context)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    fun swapBuffers(eglSurface: EglSurface): Boolean = EGL14.eglSwapBuffers(display, eglSurface.handle)

    fun setPresentationTime(eglSurface: EglSurface, nsec: Long) {
        // The time is in nanoseconds and stamps the frame sent by the next swapBuffers.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface.handle, nsec)
        checkEglError("eglPresentationTimeANDROID")
    }

    /**
     * Destroys the surface; the empty surface is skipped, so a repeated release does nothing.
     */
    fun release(eglSurface: EglSurface) {
        if (eglSurface !== EglSurfaces.empty()) {
            EGL14.eglDestroySurface(display, eglSurface.handle)
        }
    }

    private fun checkEglError(msg: String) {
        // eglGetError returns and clears the calling thread's last error, so it must follow the
        // call it checks with no other EGL call in between.
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            throw RuntimeException(msg + ": EGL error 0x" + Integer.toHexString(error))
        }
    }
}
