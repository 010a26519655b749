package model

/**
 * How the view finder is drawn: the radius of its corners, how far its centre lies below the
 * centre of the view (negative: above), and the width of its border, all in pixels.
 */
data class WindowStyle(val cornerRadius: Float, val verticalOffset: Float, val strokeWidth: Float)
