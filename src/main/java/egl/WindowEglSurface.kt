package egl

import android.view.Surface
import gl.EglCore

/**
 * [Surface]로부터 만든 EGL 윈도 표면.
 *
 * @param eglCore [EglCore] to be hosted.
 * @param surface 윈도 표면을 만들 [Surface].
 * @param releaseSurface [release] 호출 시 [Surface]도 해제할지 여부.
 */
open class WindowEglSurface(
    eglCore: EglCore,
    surface: Surface,
    private val releaseSurface: Boolean,
) : SwappableEglSurface(eglCore, eglCore.createWindowSurface(surface)) {

    private var surface: Surface? = surface

    /**
     * The EGL surface is released first; the backing Surface follows only when releaseSurface is
     * true.
     */
    override fun release() {
        super.release()
        if (releaseSurface) {
            surface?.release()
            // Cleared so a repeated release skips the Surface.
            surface = null
        }
    }
}
