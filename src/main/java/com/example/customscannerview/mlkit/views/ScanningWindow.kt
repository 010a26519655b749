/*
 * Paints one rounded, white, stroked box whose geometry is recomputed from the view size every
 * time scanningBoxRect is read. Setting a view finder stores the shape and style and redraws.
 * onDraw takes the stroke width and corner radius from the style and draws that same rectangle, so
 * callers reading scanningBoxRect get the box exactly as drawn.
 */
package com.example.customscannerview.mlkit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import model.WindowStyle

/**
 * The view finder over the preview: a square for QR codes or a wide rectangle for other barcodes,
 * centred in the view and moved by the style's vertical offset. Nothing is shown before a view
 * finder is set.
 */
class ScanningWindow(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var square = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }

    var windowStyle: WindowStyle? = null
        private set

    /** The box in this view's coordinates, from its current size; empty before a view finder is set. */
    val scanningBoxRect: RectF
        get() {
            val style = windowStyle ?: return RectF()
            // A square's side is 70% of the shorter edge: in a 1080x1920 view it is 756, with left
            // 162 and top 582 plus the offset. A rectangle is 90% of the width, 972 by 388.8, with
            // left 54 and top 765.6 plus the offset.
            val boxWidth = if (square) minOf(width, height) * SQUARE_SIZE else width * RECTANGLE_WIDTH
            val boxHeight = if (square) boxWidth else boxWidth * RECTANGLE_ASPECT
            val left = (width - boxWidth) / 2
            val top = (height - boxHeight) / 2 + style.verticalOffset
            return RectF(left, top, left + boxWidth, top + boxHeight)
        }

    fun setSquareViewFinder(style: WindowStyle) = setViewFinder(true, style)

    fun setRectangleViewFinder(style: WindowStyle) = setViewFinder(false, style)

    private fun setViewFinder(square: Boolean, style: WindowStyle) {
        this.square = square
        windowStyle = style
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val style = windowStyle ?: return
        paint.strokeWidth = style.strokeWidth
        canvas.drawRoundRect(scanningBoxRect, style.cornerRadius, style.cornerRadius, paint)
    }

    private companion object {
        const val SQUARE_SIZE = 0.7f
        const val RECTANGLE_WIDTH = 0.9f
        const val RECTANGLE_ASPECT = 0.4f
    }
}
