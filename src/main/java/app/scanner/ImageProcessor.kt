/*
 * Each call gets the frame together with the overlay to draw on; nothing is returned, and results
 * go to the overlay.
 */
package app.scanner

import androidx.camera.core.ImageProxy
import com.example.customscannerview.mlkit.GraphicOverlay

/**
 * Runs a detection on each camera frame and shows the results on the overlay. It closes the frame
 * when done.
 */
interface ImageProcessor {
    fun analyze(image: ImageProxy, graphicOverlay: GraphicOverlay)
}
