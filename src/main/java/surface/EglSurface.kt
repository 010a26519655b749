package surface

import android.opengl.EGLSurface

/**
 * An EGL surface handle as [gl.EglCore] creates it; the empty one holds EGL_NO_SURFACE.
 */
class EglSurface(val handle: EGLSurface?)
