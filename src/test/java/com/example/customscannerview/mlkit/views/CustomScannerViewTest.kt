/*
 * Tests CustomScannerView inside a Robolectric ComponentActivity. It feeds the view synthetic
 * camera frames from Frames and records every scanner callback as a line of text in events. Each
 * test builds the view with scanner, which attaches it full-screen, configures it and idles the
 * main looper. The test then feeds frames, calls onApiResponse or reconfigures, and advances the
 * main looper clock with idle to reach the view's timers. Assertions compare filtered lines, so a
 * line's first word (state, single, multiple, result, captured) names the callback that produced
 * it.
 */
package com.example.customscannerview.mlkit.views

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import dispatch.mode.ViewType
import model.DetectionMode
import model.ScanResult
import model.ScannerCallbacks
import model.ScanningMode
import model.ScanningWindowConfiguration
import model.WindowStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import scanner.Frames
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CustomScannerViewTest {
    /**
     * Thread-safe for appends from another thread while the test iterates it; the capture test
     * waits for its event by sleeping rather than by idling the looper.
     */
    private val events = CopyOnWriteArrayList<String>()
    private var picture: Bitmap? = null
    /**
     * Kept so a test can destroy the activity the view lives in.
     */
    private lateinit var host: ActivityController<ComponentActivity>
    private val qr = Frames.code(BarcodeFormat.QR_CODE, "qr", 160, 160)
    private val code128 = Frames.code(BarcodeFormat.CODE_128, "12345", 260, 80)
    private val callbacks = object : ScannerCallbacks {
        override fun onDetectionStateChanged(barcodeDetected: Boolean, qrCodeDetected: Boolean, textDetected: Boolean) {
            // The flags come in order barcode, QR code, text: "state false true false" means only
            // a QR code is in view.
            events += "state $barcodeDetected $qrCodeDetected $textDetected"
        }
        override fun onSingleBarcodeScanned(barcode: Barcode) {
            events += "single ${barcode.format}"
        }
        override fun onMultipleBarcodesScanned(barcodes: List<Barcode>) {
            events += "multiple ${barcodes.map { it.format }}"
        }
        override fun onScanResult(result: ScanResult) {
            events += "result ${result.javaClass.simpleName}"
        }
        override fun onImageCaptured(bitmap: Bitmap, barcodes: List<Barcode>?) {
            picture = bitmap
            events += "captured ${bitmap.width}x${bitmap.height} $barcodes"
        }
    }

    /**
     * Runs what is pending on the main looper, then advances its clock by millis, running every
     * task that falls due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).run { idle(); idleFor(Duration.ofMillis(millis)) }

    private fun scanner(viewType: ViewType, scanning: ScanningMode, detection: DetectionMode) =
        CustomScannerView(Robolectric.buildActivity(ComponentActivity::class.java).setup().also { host = it }.get(), null).also {
            (it.context as ComponentActivity).window.addContentView(it, ViewGroup.LayoutParams(-1, -1))
            it.configure(viewType, scanning, detection, callbacks)
            // Lets the configuration settle before the test feeds frames.
            idle(100)
        }

    /** Indicator changes skip frames during the view's short pauses: feed again until an event is [wanted]. */
    private fun feedUntil(frame: Bitmap, wanted: (String) -> Boolean) {
        // At most three feeds, stopping as soon as a wanted event is there; the failure message
        // lists all events.
        repeat(3) { if (events.none(wanted)) Frames.feed(frame) }
        assertTrue(events.toString(), events.any(wanted))
    }

    private fun singles() = events.filter { it.startsWith("single") }

    @Test
    fun configureShowsTheViewFinderOfTheMode() {
        val view = scanner(ViewType.Immediate, ScanningMode.Single, DetectionMode.Standard)
        val square = view.scanningWindow.scanningBoxRect
        assertEquals(View.VISIBLE, view.scanningWindow.visibility)
        // Standard detection shows a square box; Extended, below, widens it to more than twice its
        // height.
        assertTrue(square.width() > 0 && square.width() == square.height())
        view.configure(ViewType.Immediate, ScanningMode.Single, DetectionMode.Extended, callbacks)
        idle(100)
        val rectangle = view.scanningWindow.scanningBoxRect
        assertTrue(rectangle.width() > 2 * rectangle.height())
        // None in Immediate and All in Deferred both hide the window and detach it from the view.
        for ((viewType, mode) in listOf(ViewType.Immediate to DetectionMode.None, ViewType.Deferred to DetectionMode.All)) {
            view.configure(viewType, ScanningMode.Single, mode, callbacks)
            idle(100)
            assertEquals(View.GONE, view.scanningWindow.visibility)
            assertNull(view.scanningWindow.parent)
        }
        // The Deferred binding analyses frames too.
        Frames.feed(qr)
        assertTrue(events.toString(), "single ${Barcode.FORMAT_QR_CODE}" in events)
    }

    @Test
    fun singleModeDeliversTheFormatsOfItsDetectionMode() {
        val view = scanner(ViewType.Immediate, ScanningMode.Single, DetectionMode.Standard)
        feedUntil(qr) { it == "state false true false" }
        // The code 128 still sets the barcode indicator, but Standard delivers only the QR code as
        // a single scan; Extended, below, delivers the code 128 and not the QR code.
        feedUntil(code128) { it == "state true false false" }
        assertEquals(listOf("single ${Barcode.FORMAT_QR_CODE}"), singles().distinct())
        events.clear()
        view.configure(ViewType.Immediate, ScanningMode.Single, DetectionMode.Extended, callbacks)
        idle(100)
        Frames.feed(qr)
        Frames.feed(code128)
        assertEquals(listOf("single ${Barcode.FORMAT_CODE_128}"), singles())
    }

    @Test
    fun continuousModeDeliversOnlyTheFirstBarcodeAfterAnApiResponse() {
        for (viewType in listOf(ViewType.Immediate, ViewType.Deferred)) {
            events.clear()
            val view = scanner(viewType, ScanningMode.Continuous, DetectionMode.All)
            Frames.feed(qr)
            // Continuous mode delivers nothing until an API response arms it.
            assertEquals(emptyList<String>(), singles())
            view.onApiResponse()
            Frames.feed(code128)
            Frames.feed(qr)
            idle(1500)
            // Only the first barcode after the response is delivered, once as single and once as
            // multiple, and waiting 1500 ms gives no result in this mode.
            assertEquals(listOf("single ${Barcode.FORMAT_CODE_128}"), singles())
            assertEquals(listOf("multiple [${Barcode.FORMAT_CODE_128}]"), events.filter { it.startsWith("multiple") })
            assertFalse(events.any { it.startsWith("result") })
        }
    }

    @Test
    fun apiResponseTimesOutUnlessAMatchingBarcodeCancelsIt() {
        val view = scanner(ViewType.Immediate, ScanningMode.Single, DetectionMode.Standard)
        view.onApiResponse()
        // 1499 ms pass without a result; the next millisecond ends the wait with Finished.
        idle(1499)
        assertFalse(events.any { it.startsWith("result") })
        idle(1)
        assertEquals(listOf("result Finished"), events.filter { it.startsWith("result") })
        events.clear()
        view.onApiResponse()
        // The code 128 does not match Standard and leaves the timer running; the QR code matches
        // and cancels it.
        Frames.feed(code128)
        Frames.feed(qr)
        idle(1500)
        assertFalse(events.any { it.startsWith("result") })
        view.configure(ViewType.Immediate, ScanningMode.Single, DetectionMode.All, callbacks)
        idle(100)
        view.onApiResponse()
        // In All mode the QR code matches too, and the wait ends without a result.
        Frames.feed(qr)
        idle(1500)
        assertFalse(events.any { it.startsWith("result") })
        // The mode is read when the time is up: None by then ends in Error.
        view.onApiResponse()
        view.configure(ViewType.Immediate, ScanningMode.Single, DetectionMode.None, callbacks)
        idle(1500)
        assertEquals(listOf("result Error"), events.filter { it.startsWith("result") })
    }

    @Test
    fun apiResponseInNoneModeCapturesThePicture() {
        val view = scanner(ViewType.Deferred, ScanningMode.Single, DetectionMode.None)
        Frames.feed(qr)
        view.onApiResponse()
        // Polls up to 2 s in 10 ms steps by sleeping, not by idling the looper.
        repeat(200) { if (events.none { it.startsWith("captured") }) Thread.sleep(10) }
        // A 320 by 480 picture, with null for the barcodes in None mode.
        assertEquals(listOf("captured 320x480 null"), events.filter { it.startsWith("captured") })
        // The camera delivers the picture as JPEG; decoded, it still holds the frame's code.
        val pixels = IntArray(320 * 480).also { picture!!.getPixels(it, 0, 320, 0, 0, 320, 480) }
        assertEquals("qr", MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(320, 480, pixels)))).text)
        // The capture ends the wait without any result.
        assertEquals(emptyList<String>(), events.filter { it.startsWith("result") })
    }

    @Test
    fun textInTheFrameSwitchesTheTextIndicator() {
        val view = scanner(ViewType.Deferred, ScanningMode.Single, DetectionMode.All)
        Frames.feed(qr)
        Frames.feed(code128)
        // Barcodes alone never switch on the text flag, the last of the three.
        assertFalse(events.toString(), events.any { it.startsWith("state") && it.endsWith("true") })
        val text = Frames.text("TEXT")
        feedUntil(text) { it.startsWith("state") && it.endsWith("true") }
        // It stays on while the text stays in view, until the clearing 2 s after the last configure call.
        Frames.feed(text)
        idle(1000)
        view.configure(ViewType.Deferred, ScanningMode.Single, DetectionMode.All, callbacks)
        // 1900 ms after the reconfigure the flag is still on, and at 2000 ms it is cleared;
        // configure restarts the 2 s count even though the text was fed about 1 s earlier.
        idle(1900)
        assertEquals("state false false true", events.last())
        idle(100)
        assertEquals("state false false false", events.last())
        // Once the host is destroyed, no clearing reports a change.
        feedUntil(text) { events.last() == "state false false true" }
        host.pause().stop().destroy()
        // 4 s pass, twice the clearing delay, and the text flag stays on.
        idle(4000)
        assertEquals("state false false true", events.last())
    }

    @Test
    fun scanningWindowConfigurationStylesTheViewFinderAndMovesTheBox() {
        val view = scanner(ViewType.Immediate, ScanningMode.Single, DetectionMode.Standard)
        // The first style is the one the view finder ends up with; the second configuration moves
        // the box.
        val style = WindowStyle(12f, 150f, 3f)
        view.setScanningWindowConfiguration(ScanningWindowConfiguration(style, WindowStyle(0f, 0f, 5f)))
        view.configure(ViewType.Immediate, ScanningMode.Single, DetectionMode.Standard, callbacks)
        idle(100)
        assertEquals(style, view.scanningWindow.windowStyle)
        // The QR code in the middle of the frame is now above the box.
        Frames.feed(qr)
        // With the QR code outside the box, no single scan arrives.
        assertEquals(emptyList<String>(), singles())
    }
}
