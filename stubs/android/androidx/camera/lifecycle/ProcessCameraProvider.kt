// Stands in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which is not
// served here: one camera for the process. While use cases are bound to a lifecycle that is
// started, and the app holds the CAMERA permission, it delivers a frame to the bound ImageAnalysis
// every 100 ms; unbindAll, or a newer binding, stops it.
package androidx.camera.lifecycle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor(private val context: Context) {
    fun unbindAll() {
        bound = null
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        bound = analysis
        // Without the permission the camera does not open, and no frame comes.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val lifecycle = lifecycleOwner.lifecycle
        val frame = Frame(analysis.targetResolution.width, analysis.targetResolution.height)
        thread(isDaemon = true, name = "camera-frames") {
            while (bound === analysis && lifecycle.currentState != Lifecycle.State.DESTROYED) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) analysis.onFrame(frame, 0)
                Thread.sleep(100)
            }
        }
    }

    /** A YUV frame of the requested size. */
    private class Frame(private val frameWidth: Int, private val frameHeight: Int) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = frameWidth
        override fun getHeight() = frameHeight
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = emptyArray()
        override fun close() {}
    }

    companion object {
        @Volatile private var bound: ImageAnalysis? = null

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider(context)) }
    }
}
