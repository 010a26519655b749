// Stand-in for the camera library's PreviewView (androidx.camera.view): an empty view whose surface
// provider the stand-in Preview accepts; it shows no camera image.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
