/*
 * Abstract EGL surface base that adds only a private tag to EglSurfaceWrapper.
 */
package egl

import gl.EglCore
import surface.EglSurface

/**
 * Common class for EGL surface.
 */
abstract class EglSurfaceBase(
    eglCore: EglCore,
    eglSurface: EglSurface,
) : EglSurfaceWrapper(eglCore, eglSurface) {

    companion object {
        /**
         * Named after EglSurface, not after this class.
         */
        private val TAG = EglSurface::class.java.simpleName
    }
}
