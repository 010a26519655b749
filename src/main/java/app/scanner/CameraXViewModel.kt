/*
 * Gives callers a LiveData that receives the process camera provider once CameraX has finished
 * initializing. The first call to getCameraProvider creates the LiveData and starts the
 * asynchronous getInstance. Later calls return the same LiveData and start no new request. The
 * future's listener runs on the main executor and sets the value there. If the future fails, the
 * error is logged and the LiveData keeps no value.
 */
package app.scanner

import android.app.Application
import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException

class CameraXViewModel(application: Application) : AndroidViewModel(application) {
    private var cameraProviderLiveData: MutableLiveData<ProcessCameraProvider>? = null

    /**
     * The field is assigned before the listener is added, so publishCameraProvider can dereference
     * it with !!.
     */
    fun getCameraProvider(): LiveData<ProcessCameraProvider> = cameraProviderLiveData ?: run {
        cameraProviderLiveData = MutableLiveData()
        val future = ProcessCameraProvider.getInstance(getApplication<Application>())
        future.addListener({ publishCameraProvider(this, future) },
            ContextCompat.getMainExecutor(getApplication<Application>().applicationContext))
        cameraProviderLiveData!!
    }

    companion object {
        private fun publishCameraProvider(
            viewModel: CameraXViewModel,
            cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
        ) {
            try {
                // get does not block here, because the listener runs only after the future has
                // completed.
                viewModel.cameraProviderLiveData!!.value = cameraProviderFuture.get()
            } catch (e: ExecutionException) {
                Log.e(TAG, "Unhandled exception", e)
            } catch (e: InterruptedException) {
                Log.e(TAG, "Unhandled exception", e)
            }
        }

        private const val TAG = "CameraXViewModel"
    }
}
