/*
 * Holds a list of graphics that callers fill and the view paints. Callers give the analysed image
 * size with setImageSourceInfo, then clear and add graphics for each frame. Each graphic maps its
 * image coordinates through translateRect, which combines that size with this view's size. The
 * list is guarded by its own monitor because it can be changed off the UI thread while onDraw
 * reads it.
 */
package com.example.customscannerview.mlkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws graphics over the camera preview. Image coordinates are scaled to fill the view, centred
 * and cropped as the preview shows the frame, and mirrored when the image is flipped.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = ArrayList<Graphic>()
    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false

    abstract class Graphic(protected val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)
    }

    fun clear() {
        synchronized(graphics) { graphics.clear() }
        // postInvalidate may be called from any thread; add does not invalidate, so new graphics
        // appear on the next redraw.
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(graphics) { graphics.add(graphic) }
    }

    /** The size of the analysed images, after any rotation. */
    fun setImageSourceInfo(imageWidth: Int, imageHeight: Int, isFlipped: Boolean) {
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
        isImageFlipped = isFlipped
        postInvalidate()
    }

    /** [rect] in image coordinates, in this view's coordinates. */
    fun translateRect(rect: Rect): RectF {
        // Before the image size is set, the rectangle comes back unscaled.
        if (imageWidth == 0 || imageHeight == 0) return RectF(rect)
        // The scale covers the whole view. For example, a 480x640 image in a 1080x1920 view gives
        // max(2.25, 3.0) = 3.0, dx = (1440 - 1080) / 2 = 180 and dy = 0, so the overflow is
        // cropped evenly on both sides.
        val scale = maxOf(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        val dx = (imageWidth * scale - width) / 2
        val dy = (imageHeight * scale - height) / 2
        var left = rect.left * scale - dx
        var right = rect.right * scale - dx
        // Mirroring swaps the sides: a left edge of 120 becomes 1080 - 120 = 960, hence the min
        // and max below.
        if (isImageFlipped) {
            left = width - left
            right = width - right
        }
        return RectF(minOf(left, right), rect.top * scale - dy, maxOf(left, right), rect.bottom * scale - dy)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }
}
