/*
 * BarcodeScanningProcessor calls onBarcodesDetected once per frame, then onBarcodeDetected for
 * each barcode of that same list.
 */
package app.scanner

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.text.Text

/**
 * Receives what the analyzers find in each camera frame.
 */
interface BarcodeResultListener {
    /** All barcodes found in one frame; the list may be empty. */
    fun onBarcodesDetected(barcodes: List<Barcode>)

    fun onBarcodeDetected(barcode: Barcode)

    fun onTextDetected(text: Text)
}
