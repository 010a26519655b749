// Stand-in for the on-device ML library's InputImage (com.google.mlkit.vision.common): it keeps the
// luminance (Y plane) of a YUV_420_888 camera image, which the stand-in detectors read.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, internal val luminance: ByteArray) {
    /** True where the pixel at ([x], [y]) is darker than mid grey. */
    internal fun isDark(x: Int, y: Int) = (luminance[y * width + x].toInt() and 0xff) < 128

    companion object {
        /** The rotation is not applied: detections are given in the frame's own coordinates. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val luminance = ByteArray(image.width * image.height)
            for (y in 0 until image.height) for (x in 0 until image.width) {
                luminance[y * image.width + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
            }
            return InputImage(image.width, image.height, luminance)
        }
    }
}
