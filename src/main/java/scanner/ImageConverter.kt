/*
 * Converts CameraX frames to ARGB bitmaps on the calling thread: JPEG frames go to BitmapFactory,
 * and YUV frames are converted pixel by pixel.
 */
package scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy

object ImageConverter {
    /**
     * Converts a YUV_420_888 camera image (full-range BT.601) or a JPEG picture (one plane of the
     * file's bytes) to an ARGB bitmap of the same size, not rotated. Null when the proxy holds no
     * image of either format.
     */
    fun toBitmap(image: ImageProxy): Bitmap? {
        val media = image.image ?: return null
        if (media.format == ImageFormat.JPEG) {
            // Copies the plane from the buffer's position to its limit, which advances the
            // position.
            val jpeg = media.planes[0].buffer.let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) } }
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        }
        if (media.format != ImageFormat.YUV_420_888) return null
        val (yPlane, uPlane, vPlane) = media.planes
        val (y, u, v) = media.planes.map { it.buffer }
        val width = media.width
        val argb = IntArray(width * media.height)
        for (row in 0 until media.height) for (col in 0 until width) {
            // Masking with 0xff reads the signed byte as a value from 0 to 255.
            val lum = (y.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xff).toFloat()
            // Chroma is sampled once per 2x2 block, so pixel (row 5, col 7) reads chroma at (2,
            // 3); subtracting 128 centres it on zero.
            val cb = (u.get(row / 2 * uPlane.rowStride + col / 2 * uPlane.pixelStride).toInt() and 0xff) - 128
            val cr = (v.get(row / 2 * vPlane.rowStride + col / 2 * vPlane.pixelStride).toInt() and 0xff) - 128
            argb[row * width + col] = Color.rgb(
                channel(lum + 1.402f * cr),
                channel(lum - 0.344136f * cb - 0.714136f * cr),
                channel(lum + 1.772f * cb),
            )
        }
        return Bitmap.createBitmap(argb, width, media.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Truncates toward zero, then clamps: 270.6 gives 255, 127.9 gives 127, and -3.2 gives -3,
     * then 0.
     */
    private fun channel(value: Float) = value.toInt().coerceIn(0, 255)
}
