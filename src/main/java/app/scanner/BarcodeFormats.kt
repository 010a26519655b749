/*
 * Two lists of ML Kit barcode format constants: one holding only QR code, and one holding the
 * other symbologies.
 */
package app.scanner

import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Only QR codes. The extended list holds the other symbologies.
 */
val standardFormats: List<Int> = listOf(
    Barcode.FORMAT_QR_CODE,
)

/**
 * Twelve formats, and QR code is not among them.
 */
val extendedFormats: List<Int> = listOf(
    Barcode.FORMAT_CODABAR,
    Barcode.FORMAT_CODE_39,
    Barcode.FORMAT_CODE_93,
    Barcode.FORMAT_CODE_128,
    Barcode.FORMAT_EAN_8,
    Barcode.FORMAT_EAN_13,
    Barcode.FORMAT_ITF,
    Barcode.FORMAT_DATA_MATRIX,
    Barcode.FORMAT_AZTEC,
    Barcode.FORMAT_PDF417,
    Barcode.FORMAT_UPC_A,
    Barcode.FORMAT_UPC_E,
)
