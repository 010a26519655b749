package egl

import gl.EglCore
import surface.EglSurface
import surface.EglSurfaces

/**
 * [EglCore]와 [EglSurface]를 함께 보관하는 EGL 표면 래퍼.
 */
open class EglSurfaceWrapper(
    val eglCore: EglCore,
    eglSurface: EglSurface,
) {
    var eglSurface: EglSurface = eglSurface
        private set

    /**
     * -1 marks an unknown width or height; release resets both to it.
     */
    private var width: Int = -1

    private var height: Int = -1

    /**
     * 현재 읽기 및 그리기에 대한 현재입니다.
     */
    fun makeCurrent() {
        eglCore.makeCurrent(eglSurface)
    }

    /**
     * 소비 항목을 해제합니다.
     */
    open fun release() {
        eglCore.release(eglSurface)
        // After release the wrapper holds an empty surface, so the released one is never passed to
        // eglCore again.
        eglSurface = EglSurfaces.empty()
        width = -1
        height = -1
    }

    /**
     * 이 EGL 표면의 표시 타임스탬프를 설정합니다.
     *
     * @param nsec timestamp in nano second to set
     */
    fun setPresentationTime(nsec: Long) {
        eglCore.setPresentationTime(eglSurface, nsec)
    }

}
