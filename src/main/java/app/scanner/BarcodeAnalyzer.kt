package app.scanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * The listener may be null. In that case every result is dropped.
 */
class BarcodeAnalyzer(private val listener: BarcodeResultListener?) : ImageAnalysis.Analyzer {
    /**
     * Created on first use, then reused for every frame.
     */
    @get:JvmName("lazyDetector")
    private val detector by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    private var isProcessing = false

    private fun getDetector(): TextRecognizer {
        return detector
    }

    override fun analyze(imageProxy: ImageProxy) {

        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            // A barcode client is obtained for every frame. Text recognition and barcode scanning
            // run on the same image side by side.
            val barcodeDetector = BarcodeScanning.getClient()
            isProcessing = true
            // Text results only go to the listener. This task never closes the frame.
            getDetector().process(image)
                .addOnSuccessListener { barcodes: Text -> BarcodeAnalyzer.onBarcodeClicked(this, barcodes) }
            // The ImageProxy is closed only from this task's listeners, which hands the frame back
            // to CameraX.
            barcodeDetector.process(image)
                .addOnSuccessListener { barcodes: List<Barcode> ->
                    onBarcodesDetected(this, imageProxy, barcodes)
                }
                .addOnCompleteListener { task: Task<List<Barcode>> ->
                    onDetectionComplete(this, imageProxy, task)
                }
                .addOnFailureListener { e: Exception -> onDetectionFailed(imageProxy, e) }

        }
    }

    companion object {
        private fun onBarcodeClicked(bo: BarcodeAnalyzer, barcodes: Text) {
            bo.listener?.onTextDetected(barcodes)
        }

        private fun onBarcodesDetected(
            bo: BarcodeAnalyzer,
            imageProxy: ImageProxy,
            barcodes: List<Barcode>
        ) {
            bo.listener?.onBarcodesDetected(barcodes)
            bo.isProcessing = false
            imageProxy.close()

        }

        private fun onDetectionComplete(bo: BarcodeAnalyzer, imageProxy: ImageProxy, task: Task<List<Barcode>>) {
            val result = task.result
            bo.listener?.onBarcodesDetected(result)
            // Results are reported twice: once as the whole list and once per barcode.
            for (b in result) {
                bo.listener?.onBarcodeDetected(b)
            }
            imageProxy.close()
        }

        private fun onDetectionFailed(imageProxy: ImageProxy, e: Exception) {
            imageProxy.close()

        }
    }
}
