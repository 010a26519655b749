/*
 * Hosts the custom scanner view in a Robolectric activity and configures it with callbacks that
 * only print. It feeds the view a QR frame and a CODE_128 frame built by Frames, then signals an
 * API response and lets 1500 ms pass. The main looper is advanced by hand after configuring and at
 * the end, so posted main-thread work runs inside the test.
 */
package scanner

import android.graphics.Bitmap
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.example.customscannerview.mlkit.views.CustomScannerView
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import dispatch.mode.ViewType
import model.DetectionMode
import model.ScanResult
import model.ScannerCallbacks
import model.ScanningMode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Example: an activity hosts the scanner view, configures it and feeds it two camera frames. */
@RunWith(RobolectricTestRunner::class)
class ScannerExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = CustomScannerView(activity, null)
        // MATCH_PARENT layout params size the view to the window, so it is laid out before the
        // scanning box is read.
        activity.window.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val callbacks = object : ScannerCallbacks {
            override fun onDetectionStateChanged(barcodeDetected: Boolean, qrCodeDetected: Boolean, textDetected: Boolean) =
                println("  onDetectionStateChanged(barcode=$barcodeDetected, qrCode=$qrCodeDetected, text=$textDetected)")
            override fun onSingleBarcodeScanned(barcode: Barcode) = println("  onSingleBarcodeScanned($barcode)")
            override fun onMultipleBarcodesScanned(barcodes: List<Barcode>) = println("  onMultipleBarcodesScanned($barcodes)")
            // Only the class name of the result is printed, which shows which kind of ScanResult
            // arrived.
            override fun onScanResult(result: ScanResult) = println("  onScanResult(${result.javaClass.simpleName})")
            override fun onImageCaptured(bitmap: Bitmap, barcodes: List<Barcode>?) =
                println("  onImageCaptured(${bitmap.width}x${bitmap.height}, $barcodes)")
        }
        println("input: configure(Immediate, Single, All)")
        view.configure(ViewType.Immediate, ScanningMode.Single, DetectionMode.All, callbacks)
        // Idling the main looper for 100 ms runs what configure posted before the scanning window
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        println("scanning window: ${view.scanningWindow.scanningBoxRect}")
        println("input: frame with a QR code holding \"https://example.com/item/42\"")
        // The QR frame is square at 160 by 160, while the 1D barcode frame below is wide at 260 by
        // 80, matching each code's shape.
        Frames.feed(Frames.code(BarcodeFormat.QR_CODE, "https://example.com/item/42", 160, 160))
        println("input: frame with a CODE_128 barcode holding \"4006381333931\"")
        Frames.feed(Frames.code(BarcodeFormat.CODE_128, "4006381333931", 260, 80))
        println("input: onApiResponse(), then 1500 ms with no barcode")
        view.onApiResponse()
        // Advancing the looper clock 1500 ms lets delayed main-thread tasks queued after
        // onApiResponse run within the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }
}
