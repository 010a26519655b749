// Stand-in for the on-device ML library's barcode scanner (com.google.mlkit.vision.barcode): the
// codes are read from the frame's pixels by the served zxing decoder.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    /** Every code found in [image], with the box around the points where it was read. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            emptyArray()
        }
        // The task is complete on return here, unlike ML Kit, where detection runs in the
        // background and the task completes later.
        return Tasks.forResult(results.map { result ->
            val points = result.resultPoints.orEmpty().filterNotNull()
            val box = if (points.isEmpty()) null else Rect(
                points.minOf { it.x }.toInt(), points.minOf { it.y }.toInt(),
                points.maxOf { it.x }.toInt(), points.maxOf { it.y }.toInt()
            )
            Barcode(FORMATS[result.barcodeFormat] ?: Barcode.FORMAT_UNKNOWN, result.text, box)
        })
    }

    private companion object {
        val FORMATS = mapOf(
            BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128,
            BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
            BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93,
            BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
            BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX,
            BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8,
            BarcodeFormat.ITF to Barcode.FORMAT_ITF,
            BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
            BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
            BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E,
            BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
            BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
        )
    }
}
