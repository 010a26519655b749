/*
 * Runs one ML Kit detection per camera frame and draws the results on an overlay. analyze builds
 * either an MlImage or an InputImage from the frame, depending on shouldUseMlImage. The subclass's
 * detectMlImage or detectFrame then starts the task, and addTaskListeners redraws the overlay and
 * passes the outcome to onSuccess or onFailure. Each frame is closed once its task completes.
 * Subclasses must supply detectFrame, onSuccess and onFailure, and they need detectMlImage only if
 * shouldUseMlImage returns true.
 */
package app.scanner

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.example.customscannerview.mlkit.CameraImageGraphic
import com.example.customscannerview.mlkit.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MediaMlImageBuilder
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage

abstract class BaseImageAnalyzer<T : Any?> : ImageProcessor {
    /**
     * Success and failure listeners are attached with this executor, which is built on the
     * main-thread task executor.
     */
    private val executor = ListenerExecutor(TaskExecutors.MAIN_THREAD)
    private var isBusy = false

    override fun analyze(image: ImageProxy, graphicOverlay: GraphicOverlay) {
        if (isBusy) return
        // The bitmap is taken before detection starts. When it is null, no camera image goes on
        // the overlay.
        val originalCameraImage = BitmapUtils.getBitmap(image)
        if (shouldUseMlImage(graphicOverlay.context)) {
            // The !! throws if the proxy holds no media image, and the frame is then never closed
            // by this method.
            val frame = MediaMlImageBuilder(image.image!!)
                .setRotation(image.imageInfo.rotationDegrees)
                .build()
            // Closing on completion rather than on success hands the frame back on failure as
            // well.
            processMlImage(frame, graphicOverlay, originalCameraImage)
                .addOnCompleteListener { image.close() }
        } else {
            val frame = InputImage.fromMediaImage(image.image!!, image.imageInfo.rotationDegrees)
            processFrame(frame, graphicOverlay, originalCameraImage)
                .addOnCompleteListener { image.close() }
        }

    }


    private fun processMlImage(
        mlImage: MlImage,
        graphicOverlay: GraphicOverlay,
        originalCameraImage: Bitmap?,
    ): Task<T> {
        return addTaskListeners(
            detectMlImage(mlImage),
            graphicOverlay,
            originalCameraImage
        )
    }

    private fun processFrame(
        frame: InputImage,
        graphicOverlay: GraphicOverlay,
        originalCameraImage: Bitmap?,
    ): Task<T> {
        return addTaskListeners(
            detectFrame(frame),
            graphicOverlay,
            originalCameraImage
        )
    }

    private fun addTaskListeners(
        detectTask: Task<T>,
        graphicOverlay: GraphicOverlay,
        originalCameraImage: Bitmap?,
    ): Task<T> {
        return detectTask.addOnSuccessListener(executor) {
            // Clearing drops the previous frame's graphics. The camera image is then added before
            // onSuccess adds the subclass's own graphics.
            graphicOverlay.clear()
            if (originalCameraImage != null) {
                graphicOverlay.add(
                    CameraImageGraphic(
                        graphicOverlay, originalCameraImage
                    )
                )
            }
            onSuccess(it, graphicOverlay)
            graphicOverlay.postInvalidate()
        }
            .addOnFailureListener(executor) { e ->
                graphicOverlay.clear()
                // On failure the overlay is left empty and redrawn before the subclass is told of
                // the error.
                graphicOverlay.postInvalidate()
                onFailure(e)
            }
    }

    protected abstract fun detectFrame(frame: InputImage): Task<T>


    protected open fun detectMlImage(image: MlImage): Task<T> {
        // By default this returns an already failed task. A subclass that turns on
        // shouldUseMlImage without overriding this therefore reaches onFailure with an
        // INVALID_ARGUMENT exception, and the frame is still closed.
        return Tasks.forException(
            MlKitException(
                "MlImage is currently not demonstrated for this feature",
                MlKitException.INVALID_ARGUMENT
            )
        )
    }

    protected abstract fun onSuccess(results: T, graphicOverlay: GraphicOverlay)

    protected abstract fun onFailure(e: Exception)

    /**
     * Whether to use [MlImage] to interface with ML Kit.
     *
     *
     * Defaults to using [InputImage].
     */
    protected open fun shouldUseMlImage(context: Context?): Boolean {
        return false
    }

}
