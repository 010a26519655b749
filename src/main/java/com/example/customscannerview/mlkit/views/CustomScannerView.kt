package com.example.customscannerview.mlkit.views

import app.scanner.BarcodeAnalyzer
import app.scanner.extendedFormats
import app.scanner.standardFormats
import app.scanner.BarcodeResultListener
import app.scanner.BarcodeScanningProcessor
import app.scanner.CameraXViewModel
import scanner.ImageConverter
import app.scanner.ImageProcessor
import app.scanner.ServiceHolder
import model.DetectionMode
import model.ScanResult
import model.ScannerCallbacks
import model.ScannerState
import model.ScanningMode
import model.ScanningWindowConfiguration
import model.WindowStyle
import dispatch.mode.ViewType
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.example.customscannerview.mlkit.GraphicOverlay
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.text.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class CustomScannerView(context: Context, private val attributeSet: AttributeSet?) :
    FrameLayout(context, attributeSet), BarcodeResultListener {
    /**
     * The Barcode analyzer which processes the camera images and notifies all the barcodes detected in real time.
     */
    private lateinit var analyzer: BarcodeAnalyzer

    /**
     * The job that reports the end of a scan when no matching barcode arrives in time.
     */
    var failureJob: Job? = null
    private var isResultsEnabled = true

    /**
     * The current image processor which determines which real-time operation should be applied on
     * the views.
     */
    var imageProcessor: ImageProcessor? = null

    /**
     * An executor used for the image analysis and for [ImageCapture.takePicture].
     */
    private var executor: ExecutorService? = null

    /**
     * The future of the [ProcessCameraProvider] instance.
     */
    private val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

    /**
     * A shared [CameraXViewModel].
     */
    private lateinit var cameraXViewModel: CameraXViewModel

    /**
     * The camera provider. This is used to bind the life cycle of the camera to the [LifecycleOwner]. It
     * is also the object used to setup the various use-cases.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Construction throws ClassCastException unless the context is a LifecycleOwner. The IMMEDIATE
     * setup also casts it to ViewModelStoreOwner.
     */
    private val lifecycleOwner = context as LifecycleOwner

    /**
     * An object which lets you control the bound camera. It can be used to zoom,
     * focus or expose the camera.
     *
     * @see bindAnalysis
     */
    private lateinit var cameraControl: CameraControl

    /**
     * The [Preview] use case shown in the [previewView].
     */
    private var preview: Preview? = null

    /**
     * The [PreviewView] used to display the [Preview] output.
     */
    private lateinit var previewView: PreviewView

    /**
     * The [GraphicOverlay] used to render the points.
     */
    private lateinit var graphicOverlay: GraphicOverlay

    /**
     * The [ImageCapture] used to take a picture.
     */
    private lateinit var imageCapture: ImageCapture

    /**
     * The callbacks that receive the scanning results.
     */
    private var callbacks: ScannerCallbacks? = null

    /**
     * Selects the back camera.
     */
    private lateinit var cameraSelector: CameraSelector
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * The text indicator's clearing loop; each configure call replaces it.
     */
    private var textIndicatorJob: Job? = null
    /**
     * The state is replaced with copies, never changed in place, so each read sees one whole
     * state.
     */
    var customViewState = ScannerState()
    val multipleBarcodes: MutableLiveData<List<Barcode>> = MutableLiveData()

    /**
     * Indicates that the [graphicOverlay] still needs the size of the analyzed image.
     */
    private var needsImageSourceInfo: Boolean = false

    lateinit var imageView: ImageView

    private val serviceHolder = ServiceHolder()

    var scanningWindow = ScanningWindow(context, attributeSet)
    private var windowConfig: ScanningWindowConfiguration =
        ScanningWindowConfiguration(WindowStyle(0f, 0f, 5f), WindowStyle(0f, 0f, 5f))

    fun setScanningWindowConfiguration(conf: ScanningWindowConfiguration) {
        windowConfig = conf
    }

    /**
     * The scanning box is read from scanningWindow each time, not cached.
     */
    private val scanningRect: RectF
        get() = scanningWindow.scanningBoxRect

    // Detection indicators
    var textDetected = false

    var barCodeDetected = false

    var qrCodeDetected = false

    /**
     * This loop clears isResultsEnabled for 10 ms in every cycle of about 1010 ms. During that
     * window, onBarcodesDetected skips the indicators and onTextDetected does nothing. It runs for
     * as long as scope is active: until the lifecycle owner is destroyed, which also shuts the
     * executor down.
     */
    init {
        // Briefly pause the indicator updates once every second
        scope.launch {
            while (true) {
                isResultsEnabled=false
                delay(10)
                isResultsEnabled=true
                delay(1000)
            }
        }
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                scope.cancel()
                executor?.shutdown()
            }
        })
    }

    /**
     * The returned Job is kept in failureJob. Cancelling it also cancels the inner launch, so a
     * matching barcode within 1500 ms stops the report. The detection mode is read when the delay
     * ends, not when the job starts. All, Extended and Standard end with Finished; any other mode
     * ends with Error. A new timeout cancels the one before.
     */
    private fun startFailureTimeout(): Job {
        failureJob?.cancel()
        return CoroutineScope(Dispatchers.Main).launch() {
            launch {
                delay(1500)
                customViewState = customViewState.copy(isLoading = false)
                when (customViewState.detectionMode) {
                    is DetectionMode.All, is DetectionMode.Extended, is DetectionMode.Standard -> {
                        callbacks?.onScanResult(ScanResult.Finished())
                    }

                    else -> {
                        callbacks?.onScanResult(ScanResult.Error())
                    }
                }
            }
        }
    }

    /**
     * Callbacks fire only when a flag changes, not on every frame. qrCodeDetected follows
     * standardFormats and barCodeDetected follows extendedFormats. One call can fire two
     * callbacks, and each passes the other flag's current value. An empty list turns both flags
     * off.
     */
    private fun updateIndicators(result:List<Barcode>){
        val standardBarcodes = result.filter { it.format in standardFormats }
        val extendedBarcodes = result.filter { it.format in extendedFormats }
         if (standardBarcodes.isEmpty() && qrCodeDetected) {
            qrCodeDetected = false
            callbacks?.onDetectionStateChanged(barCodeDetected,false,textDetected)
        } else if (standardBarcodes.isNotEmpty() && !qrCodeDetected) {
            qrCodeDetected = true
            callbacks?.onDetectionStateChanged(barCodeDetected,true,textDetected)

        }

        if (extendedBarcodes.isEmpty() && barCodeDetected) {
            barCodeDetected = false
             callbacks?.onDetectionStateChanged(false, qrCodeDetected,textDetected)

        } else if (extendedBarcodes.isNotEmpty() && !barCodeDetected) {
             barCodeDetected = true
             callbacks?.onDetectionStateChanged(true, qrCodeDetected,textDetected)
         }
     }


    @SuppressLint("RestrictedApi")
    private fun bindAnalysis(cameraSelector: CameraSelector) {
        val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
           .setTargetResolution(Size(this.width, this.height))
           .build()
        // Set before the analyzer is attached, so the first frame after every bind sends its size
        // to the overlay once; later frames skip this block.
        needsImageSourceInfo = true
        // we set a Analyzer with an executor
        analysis.setAnalyzer(executor!!) { imageProxy ->
            // Workaround to read the size of the input image
            if (needsImageSourceInfo) {
                // Rotation 90 or 270 means the analysed frame is sideways relative to the display,
                // so width and height are swapped before the overlay sees them. For example, a
                // 640x480 frame at 90 degrees is reported as 480x640.
                val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                if (rotationDegrees == 0 || rotationDegrees == 180) {
                    graphicOverlay.setImageSourceInfo(imageProxy.width, imageProxy.height, false)
                } else {
                    graphicOverlay.setImageSourceInfo(imageProxy.height, imageProxy.width, false)
                }
                needsImageSourceInfo = false
            }

            try {
                imageProcessor?.analyze(imageProxy, graphicOverlay)
            } catch (e: MlKitException) {
                Log.e("TAG", "Failed to process image. Error: " + e.localizedMessage)
            }
        }
        // The !! throws NullPointerException if no camera provider is set yet. This binding holds
        // analysis and preview only.
        cameraControl = cameraProvider?.bindToLifecycle(lifecycleOwner, cameraSelector, analysis, preview)!!.cameraControl

    }

    /**
     * Rebinds the camera use cases.
     */
    @SuppressLint("RestrictedApi")
    private fun rebindUseCases() {
        cameraProvider?.unbindAll()
        // This also removes graphicOverlay and scanningWindow; only previewView is added back.
        // This path analyses with analyzer, not imageProcessor.
        removeAllViews()
        addView(previewView)
        preview?.setSurfaceProvider(previewView.surfaceProvider)

        val analysis = ImageAnalysis.Builder()
             .setTargetResolution(Size(this.width, this.height))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()


        // unbind everything before binding again
        cameraProvider?.unbindAll()
        // we set a Analyzer with an executor
        analysis.setAnalyzer(executor!!, analyzer)
        // imageCapture is bound here, and captureImage needs it to be bound.
        cameraProvider?.bindToLifecycle(
            lifecycleOwner,
            cameraSelector,
            imageCapture,
            analysis,
            preview
        )
    }

    private fun bindPreview(cameraSelector: CameraSelector) {
        if (cameraProvider == null) {
            return
        }

        preview?.setSurfaceProvider(previewView.surfaceProvider)

    }

    /**
     * Binds the preview and the image analysis to the camera.
     */
    private fun bindCamera(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector) {
        cameraProvider.unbindAll()
        bindPreview(cameraSelector)
        bindAnalysis(cameraSelector)
    }

    /**
     * Takes a picture of the latest camera frame
     */
    private fun captureImage() {
        // The callbacks run on executor, not on the main thread.
        imageCapture.takePicture(executor!!, object : ImageCapture.OnImageCapturedCallback() {
            @SuppressLint("UnsafeOptInUsageError")
            override fun onCaptureSuccess(image: ImageProxy) {
                var bitmap: Bitmap = ImageConverter.toBitmap(image)!!
                bitmap = rotateIfLandscape(bitmap)
                imageView = ImageView(context)
                val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                imageView.layoutParams = layoutParams
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                // multipleBarcodes.value is null if nothing has been posted to it yet.
                callbacks?.onImageCaptured(bitmap, multipleBarcodes.value)

                image.close()
            }

            override fun onError(exception: ImageCaptureException) {
                Log.d("newTag", exception.message.toString())
                callbacks?.onScanResult(ScanResult.Error())
            }
        })
    }

    /**
     * The first check comes 2 s after start, then one every 2 s. The text flag is cleared whether
     * or not text is still in view, and onTextDetected sets it again. A new loop replaces the one
     * before, and all end with scope.
     */
    private fun startTextIndicatorClear() {
        textIndicatorJob?.cancel()
        textIndicatorJob = scope.launch(Dispatchers.Main) {
            // Run this function every 2 seconds
            delay(2000)
            while (true) {
                // Check if the indicator is still on
                if (textDetected) {
                    // Turn the indicator off and report the new state
                    textDetected = false
                    callbacks?.onDetectionStateChanged(barCodeDetected,qrCodeDetected,textDetected)
                }

                // Wait for another 2 seconds before checking again
                delay(2000)
            }

        }
    }


    /**
     * Landscape bitmaps are turned 90 degrees clockwise, so a 1920x1080 capture becomes 1080x1920.
     * Square and portrait bitmaps are returned unchanged.
     */
    private fun rotateIfLandscape(bitmap: Bitmap): Bitmap {
        return if (bitmap.width > bitmap.height) {
            val matrix = Matrix()
            matrix.postRotate(90f)
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } else {
            bitmap
        }
    }

    /**
     * Sets up the camera and its usecase.
     */
    private fun setupCamera(viewType: ViewType) {
        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        // The lambda reads scanningRect on each call, so the processor sees the scanning box as
        // laid out at that moment, not at setup time.
        imageProcessor = BarcodeScanningProcessor(this) { scanningRect }
        if (viewType == ViewType.Immediate) {
            // Build the [CameraXViewModel] from the [ViewModelProvider]
            cameraXViewModel = ViewModelProvider((context as ViewModelStoreOwner)).get(
                CameraXViewModel::class.java
            )
            // Every emission rebinds the camera. bindCamera unbinds everything first, so repeated
            // emissions replace the old bindings instead of adding to them.
            cameraXViewModel.getCameraProvider().observe(lifecycleOwner, Observer {
                cameraProvider = it
                bindCamera(it!!, cameraSelector)
            })

        }else{
            // The listener runs on the main executor because CameraX bindToLifecycle must be
            // called on the main thread.
            cameraProviderFuture.addListener(
                {
                    cameraProvider = cameraProviderFuture.get()
                    rebindUseCases()
                },
                ContextCompat.getMainExecutor((context))
            )
        }


    }

    /**
     * Configures the CustomScannerView.
     */
    fun configure(
        viewType: ViewType,
        scanningMode: ScanningMode,
        detectionMode: DetectionMode,
        scannerCallbacks: ScannerCallbacks
    ) {
        callbacks = scannerCallbacks
        // Set the initial state.
        customViewState = customViewState.copy(viewType = viewType, scanningMode = scanningMode, detectionMode = detectionMode)

        // Clear views previously configured.
        removeAllViews()
        // Use cases from an earlier configure call are unbound before new ones are created.
        cameraProvider?.unbindAll()

        analyzer = BarcodeAnalyzer(this)

        previewView = PreviewView(context)
        addView(previewView)
        preview = Preview.Builder().build()
        // Setup the image processing pipeline that powers the [GraphicOverlay].
        graphicOverlay = GraphicOverlay(context, attributeSet)
        addView(graphicOverlay)

        // The ImageCapture use-case allows to take a picture.
        imageCapture = ImageCapture.Builder().build()

        // An executor used by the image processor; the one before is shut down.
        executor?.shutdown()
        executor = Executors.newSingleThreadExecutor()

        // Each call to configure restarts the clearing loop on the main thread.
        startTextIndicatorClear()

        // DetectionMode.None always takes the Deferred path, whatever viewType was passed.
        if (customViewState.detectionMode == DetectionMode.None) {
            scanningWindow.visibility = View.GONE
            setupCamera(ViewType.Deferred)
        } else {
            when (viewType) {
                ViewType.Deferred -> {
                    scanningWindow.visibility = View.GONE
                    setupCamera(ViewType.Deferred)
                }

                ViewType.Immediate -> {
                    when (detectionMode) {
                        is DetectionMode.All -> {
                            // Posting delays the viewfinder setup until the window is attached.
                            // windowConfig is read when the posted block runs, not when configure
                            // is called.
                            scanningWindow.post {
                                scanningWindow.setSquareViewFinder(
                                    windowConfig.squareViewStyle
                                )
                            }
                            addView(scanningWindow)
                            scanningWindow.visibility = View.VISIBLE
                            setupCamera(viewType)
                        }

                        is DetectionMode.None -> {
                            scanningWindow.visibility = View.GONE
                            setupCamera(ViewType.Deferred)
                        }

                        is DetectionMode.Extended -> {
                            scanningWindow.post {
                                scanningWindow.setRectangleViewFinder(windowConfig.rectangleViewStyle)
                            }
                            addView(scanningWindow)
                            scanningWindow.visibility = View.VISIBLE
                            setupCamera(viewType)
                        }

                        is DetectionMode.Standard -> {
                            scanningWindow.post {
                                scanningWindow.setSquareViewFinder(
                                   windowConfig.squareViewStyle)
                            }
                            addView(scanningWindow)
                            scanningWindow.visibility = View.VISIBLE
                            setupCamera(viewType)
                        }
                    }
                }
            }

        }


    }

    override fun onBarcodesDetected(barcodes: List<Barcode>) {
        if (isResultsEnabled) {
            updateIndicators(barcodes)
        }
        // Indicators above update in every mode. Lists are delivered only in Continuous mode while
        // isLoading. All passes the list unfiltered, and filtered lists that come out empty are
        // not delivered.
        if (customViewState.scanningMode == ScanningMode.Continuous) {
            if (customViewState.isLoading) {
                when (customViewState.detectionMode) {
                    is DetectionMode.All -> {
                        callbacks?.onMultipleBarcodesScanned(barcodes)
                    }

                    is DetectionMode.Extended -> {
                        val result =barcodes.filter { barcode ->
                            barcode.format in extendedFormats
                        }
                        if(result.isNotEmpty())
                            callbacks?.onMultipleBarcodesScanned(result)
                    }

                    is DetectionMode.None -> {}
                    is DetectionMode.Standard -> {
                        val result = barcodes.filter { barcode ->
                            barcode.format in standardFormats
                        }
                        if(result.isNotEmpty())
                            callbacks?.onMultipleBarcodesScanned(result)
                    }
                }
            }
        }

    }

    override fun onTextDetected(text: Text) {
        if(isResultsEnabled) {
            if(!text.textBlocks.isNullOrEmpty()&&!textDetected) {
                // Switch the indicator on text detection
                textDetected = true
                callbacks?.onDetectionStateChanged(barCodeDetected, qrCodeDetected, textDetected)
            }else if(text.textBlocks.isNullOrEmpty()&&textDetected){
                textDetected = false
                callbacks?.onDetectionStateChanged(barCodeDetected,qrCodeDetected,textDetected)
            }
        }

    }

    override fun onBarcodeDetected(barcode: Barcode) {
        Log.d("SDFds", "New Barcode detected and state is $customViewState")
        when (customViewState.scanningMode) {

            // Single mode ignores isLoading and never changes it.
            ScanningMode.Single -> {
                when (customViewState.detectionMode) {
                    is DetectionMode.All -> {
                        callbacks?.onSingleBarcodeScanned(barcode)
                            failureJob?.cancel()
                    }

                    is DetectionMode.Extended -> {
                        if (barcode.format in extendedFormats) {
                            callbacks?.onSingleBarcodeScanned(barcode)
                                failureJob?.cancel()
                        }
                    }

                    is DetectionMode.None -> {}
                    is DetectionMode.Standard -> {
                        if (barcode.format in standardFormats) {
                            callbacks?.onSingleBarcodeScanned(barcode)
                                failureJob?.cancel()
                        }
                    }
                }
            }

            // Only the first matching barcode while isLoading is delivered. The timeout is
            // cancelled before the state changes so Finished or Error does not follow a success.
            // Clearing isLoading drops later barcodes until onApiResponse arms the timer again.
            ScanningMode.Continuous -> {
                if (customViewState.isLoading) {
                    when (customViewState.detectionMode) {
                        is DetectionMode.All -> {
                            failureJob?.cancel()
                            customViewState = customViewState.copy(isLoading = false)
                            callbacks?.onSingleBarcodeScanned(barcode)
                        }

                        is DetectionMode.Extended -> {
                            if (barcode.format in extendedFormats) {
                                failureJob?.cancel()
                                customViewState = customViewState.copy(isLoading = false)
                                callbacks?.onSingleBarcodeScanned(barcode)
                            }
                        }

                        is DetectionMode.None -> {}
                        is DetectionMode.Standard -> {
                            if (barcode.format in standardFormats) {
                                failureJob?.cancel()
                                customViewState = customViewState.copy(isLoading = false)
                                callbacks?.onSingleBarcodeScanned(barcode)
                            }
                        }
                    }
                }
            }
        }
    }

    fun onApiResponse() {

        Log.d("MainActivity", "api responded with  $customViewState")

        // Every mode except None sets isLoading and starts the 1500 ms timeout. None captures a
        // picture instead.
        when (customViewState.detectionMode) {
            is DetectionMode.All -> {
                customViewState = customViewState.copy(isLoading = true)
                failureJob = startFailureTimeout()
            }

            is DetectionMode.Extended -> {
                customViewState = customViewState.copy(isLoading = true)
                failureJob = startFailureTimeout()
            }

            is DetectionMode.None -> {
                captureImage()
            }

            is DetectionMode.Standard -> {
                customViewState = customViewState.copy(isLoading = true)
                failureJob = startFailureTimeout()
            }
        }
    }


}
