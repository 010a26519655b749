package app.glconst

import android.opengl.GLES20

const val GL_COMPILE_STATUS = GLES20.GL_COMPILE_STATUS
