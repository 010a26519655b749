// Stand-in for the camera library's core use cases (androidx.camera.core), which no registry here
// serves: called members only. The camera device behind them is ProcessCameraProvider's stand-in,
// which hands each frame an example gives to the bound analyzers and pictures.
package androidx.camera.core

import android.media.Image
import android.util.Size
import androidx.camera.lifecycle.ProcessCameraProvider
import java.util.concurrent.Executor

interface CameraControl

class Camera {
    val cameraControl: CameraControl = object : CameraControl {}
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        /**
         * This builder is back-facing by default, unlike CameraX, whose builder adds no lens
         * filter until requireLensFacing is called.
         */
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
    val image: Image?
}

abstract class UseCase

/** Shows nothing: the stand-in camera has no surface to draw on. */
class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(imageProxy: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Every frame is analysed in turn, at the size it is fed in. */
    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setTargetResolution(size: Size) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    /**
     * The picture is the camera's latest frame, as a JPEG image; it fails while this use case is
     * unbound or no frame came.
     */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val picture = ProcessCameraProvider.picture(this)
        executor.execute {
            if (picture != null) callback.onCaptureSuccess(picture)
            else callback.onError(ImageCaptureException("No camera frame to capture"))
        }
    }

    class Builder {
        fun build() = ImageCapture()
    }
}
