package egl

import gl.EglCore
import surface.EglSurface

/**
 * 버퍼를 교환할 수 있는 EGL 표면.
 */
abstract class SwappableEglSurface(
    eglCore: EglCore,
    eglSurface: EglSurface,
) : EglSurfaceBase(eglCore, eglSurface) {

    /**
     * Swap EGL buffer to draw.
     */
    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)
}
