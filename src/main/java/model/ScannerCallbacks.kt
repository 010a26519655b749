/*
 * Interface the scanner view calls back into: changes of the detection indicators, barcodes
 * scanned singly or in batches, a final ScanResult, and captured pictures. Barcode is the ML Kit
 * type.
 */
package model

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * What the host of the scanner view receives.
 */
interface ScannerCallbacks {
    /** One of the indicators changed: barcodes (other formats), QR codes, text. */
    fun onDetectionStateChanged(barcodeDetected: Boolean, qrCodeDetected: Boolean, textDetected: Boolean)

    fun onSingleBarcodeScanned(barcode: Barcode)

    fun onMultipleBarcodesScanned(barcodes: List<Barcode>)

    fun onScanResult(result: ScanResult)

    /** A picture taken in DetectionMode.None, with the barcodes last posted, if any. */
    fun onImageCaptured(bitmap: Bitmap, barcodes: List<Barcode>?)
}
