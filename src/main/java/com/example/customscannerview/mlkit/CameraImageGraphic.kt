/*
 * Paints the whole bitmap stretched into the view rectangle the overlay computes for the image
 * bounds, so its scaling, cropping and mirroring follow the overlay's current settings.
 */
package com.example.customscannerview.mlkit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

/**
 * Draws the analysed camera frame under the other graphics, placed as the preview shows it.
 */
class CameraImageGraphic(overlay: GraphicOverlay, private val bitmap: Bitmap) : GraphicOverlay.Graphic(overlay) {
    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, null, overlay.translateRect(Rect(0, 0, bitmap.width, bitmap.height)), null)
    }
}
