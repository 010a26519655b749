/*
 * Keeps one shared empty surface wrapper, so every caller gets the same instance.
 */
package surface

import android.opengl.EGL14

object EglSurfaces {
    private val EMPTY = EglSurface(EGL14.EGL_NO_SURFACE)

    /**
     * The surface a wrapper holds once its own is released; EglCore never passes it to EGL.
     */
    fun empty(): EglSurface = EMPTY
}
