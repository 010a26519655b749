/*
 * Turns a CameraX frame into an upright Bitmap.
 */
package app.scanner

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import scanner.ImageConverter

object BitmapUtils {
    /**
     * The frame as an upright bitmap, turned by its rotation degrees, or null when it holds no
     * image that can be converted.
     */
    fun getBitmap(image: ImageProxy): Bitmap? {
        val bitmap = ImageConverter.toBitmap(image) ?: return null
        val rotation = image.imageInfo.rotationDegrees
        // Zero rotation returns the converted bitmap itself, with no copy.
        if (rotation == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        // The rotation is filtered into a new bitmap; 90 or 270 degrees swaps the sides, so
        // 640x480 becomes 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
