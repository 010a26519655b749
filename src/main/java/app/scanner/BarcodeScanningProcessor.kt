/*
 * Barcode analyzer built on BaseImageAnalyzer. detectFrame returns the ML Kit client's task for
 * the frame. onSuccess filters a result list against the box, and onFailure only logs.
 */
package app.scanner

import android.graphics.RectF
import android.util.Log
import com.example.customscannerview.mlkit.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Scans each frame for barcodes and reports those whose centre, in view coordinates, lies in the
 * scanning box that [scanningRect] gives at that moment: first the list, then each barcode.
 */
class BarcodeScanningProcessor(
    private val listener: BarcodeResultListener,
    private val scanningRect: () -> RectF,
) : BaseImageAnalyzer<List<Barcode>>() {
    private val scanner = BarcodeScanning.getClient()

    override fun detectFrame(frame: InputImage): Task<List<Barcode>> = scanner.process(frame)

    override fun onSuccess(results: List<Barcode>, graphicOverlay: GraphicOverlay) {
        // The box is read once per frame, so a box that moves takes effect from the next frame on.
        val box = scanningRect()
        val inBox = results.filter { barcode ->
            val rect = barcode.boundingBox?.let(graphicOverlay::translateRect)
            rect != null && box.contains(rect.centerX(), rect.centerY())
        }
        // Called even when no barcode lies in the box, with an empty list.
        listener.onBarcodesDetected(inBox)
        inBox.forEach(listener::onBarcodeDetected)
    }

    override fun onFailure(e: Exception) {
        Log.e(TAG, "Barcode detection failed", e)
    }

    private companion object {
        const val TAG = "BarcodeScanningProcessor"
    }
}
