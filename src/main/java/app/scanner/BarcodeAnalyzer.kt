package app.scanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * The listener may be null. In that case every result is dropped.
 */
class BarcodeAnalyzer(private val listener: BarcodeResultListener?) : ImageAnalysis.Analyzer {
    /**
     * Created on first use, then reused for every frame.
     */
    private val detector by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    /**
     * One barcode client, created on first use, then reused for every frame.
     */
    private val barcodeDetector by lazy { BarcodeScanning.getClient() }

    private var isProcessing = false

    override fun analyze(imageProxy: ImageProxy) {

        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            // Text recognition and barcode scanning run on the same image side by side.
            isProcessing = true
            // Text results only go to the listener. This task never closes the frame.
            val textTask = detector.process(image)
                .addOnSuccessListener { text: Text -> onTextDetected(this, text) }
            // The ImageProxy is closed only from this task's listeners, which hands the frame back
            // to CameraX. They wait for text recognition too, as it reads the same frame.
            barcodeDetector.process(image)
                .continueWithTask { task -> textTask.continueWithTask { task } }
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
        private fun onTextDetected(analyzer: BarcodeAnalyzer, text: Text) {
            analyzer.listener?.onTextDetected(text)
        }

        private fun onBarcodesDetected(
            analyzer: BarcodeAnalyzer,
            imageProxy: ImageProxy,
            barcodes: List<Barcode>
        ) {
            analyzer.listener?.onBarcodesDetected(barcodes)
            analyzer.isProcessing = false
            imageProxy.close()

        }

        private fun onDetectionComplete(analyzer: BarcodeAnalyzer, imageProxy: ImageProxy, task: Task<List<Barcode>>) {
            // A failed scan has no result. The success listener reported the whole list; here each
            // barcode is reported once more on its own.
            val result = if (task.isSuccessful) task.result else emptyList()
            for (b in result) {
                analyzer.listener?.onBarcodeDetected(b)
            }
            imageProxy.close()
        }

        private fun onDetectionFailed(imageProxy: ImageProxy, e: Exception) {
            imageProxy.close()

        }
    }
}
