// Stand-in for the camera library's ProcessCameraProvider (androidx.camera.lifecycle) and for the
// camera device behind it, which can't be had here: use cases are bound in memory, and the frames
// are the bitmaps that a host gives to feedFrame, handed to the bound analyzers as YUV_420_888
// images and to pictures as JPEG images, as a camera delivers them.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class ProcessCameraProvider private constructor() {
    private val bound = CopyOnWriteArrayList<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        // The owner's lifecycle and the selector are ignored, and a use case bound twice is held
        // twice. CameraX instead runs bound use cases only while the owner is started and binds
        // each once. Here a twice-bound analyzer gets two images per frame, and the latch waits
        // for both.
        useCases.filterNotNullTo(bound)
        return Camera()
    }

    fun unbindAll() = bound.clear()

    companion object {
        private val instance = ProcessCameraProvider()
        @Volatile private var latest: Bitmap? = null

        // The future is complete at once here, unlike CameraX, whose future can complete only
        // after camera initialisation.
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)

        /**
         * The camera device: [frame] goes to each bound analyzer on its executor and is kept for
         * pictures. The latch opens once every analyzer has closed its image.
         */
        fun feedFrame(frame: Bitmap): CountDownLatch {
            latest = frame
            val analyses = instance.bound.filterIsInstance<ImageAnalysis>().filter { it.analyzer != null }
            val closed = CountDownLatch(analyses.size)
            for (analysis in analyses) {
                val image = FrameProxy(frame, YuvImage(frame)) { closed.countDown() }
                analysis.executor!!.execute { analysis.analyzer!!.analyze(image) }
            }
            return closed
        }

        internal fun picture(capture: ImageCapture): ImageProxy? =
            latest?.takeIf { capture in instance.bound }?.let { FrameProxy(it, JpegImage(it)) {} }
    }

    private class FrameProxy(frame: Bitmap, override val image: Image, private val onClose: () -> Unit) : ImageProxy {
        override val width = frame.width
        override val height = frame.height
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = 0
        }
        private var open = true

        override fun close() {
            if (open) {
                open = false
                image.close()
                onClose()
            }
        }
    }

    /** The frame in YUV_420_888 with planar chroma (full-range BT.601), computed from its pixels. */
    private class YuvImage(frame: Bitmap) : Image() {
        private val w = frame.width
        private val h = frame.height
        private val planes: Array<Plane>

        init {
            val argb = IntArray(w * h)
            frame.getPixels(argb, 0, w, 0, 0, w, h)
            val cw = (w + 1) / 2
            val ch = (h + 1) / 2
            val y = ByteArray(w * h)
            val u = ByteArray(cw * ch)
            val v = ByteArray(cw * ch)
            for (i in argb.indices) {
                val r = argb[i] shr 16 and 0xff
                val g = argb[i] shr 8 and 0xff
                val b = argb[i] and 0xff
                y[i] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
                val c = (i / w / 2) * cw + (i % w) / 2
                u[c] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                v[c] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
            }
            planes = arrayOf(BytePlane(y, w, 1), BytePlane(u, cw, 1), BytePlane(v, cw, 1))
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    /** The picture as an in-memory capture delivers it: one plane holding the JPEG file's bytes. */
    private class JpegImage(private val frame: Bitmap) : Image() {
        private val planes = arrayOf<Plane>(BytePlane(ByteArrayOutputStream().also {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, it)
        }.toByteArray(), 0, 0))

        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = frame.width
        override fun getHeight() = frame.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    private class BytePlane(private val data: ByteArray, private val rowStride: Int, private val pixelStride: Int) :
        Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }
}
