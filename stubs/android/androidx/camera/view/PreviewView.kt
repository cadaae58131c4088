// Stands in for CameraX's PreviewView (androidx.camera:camera-view), which is not served here: an
// empty view with the members the kiosk's face scanner sets.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER }
    enum class ImplementationMode { COMPATIBLE }

    var scaleType: ScaleType = ScaleType.FILL_CENTER
    var implementationMode: ImplementationMode = ImplementationMode.COMPATIBLE
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
