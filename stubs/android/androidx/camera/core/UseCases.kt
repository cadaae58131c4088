// Stands in for CameraX's use cases (androidx.camera:camera-core), which are not served here: the
// members the kiosk's face scanner calls. The camera (ProcessCameraProvider) hands frames to
// ImageAnalysis, which passes them to its analyzer.
package androidx.camera.core

import android.graphics.Bitmap
import android.media.Image
import android.util.Size
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class CameraSelector private constructor() {
    class Builder {
        fun requireLensFacing(lensFacing: Int): Builder = this
        fun build(): CameraSelector = CameraSelector()
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    class Builder {
        fun build(): Preview = Preview()
    }

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

class ImageAnalysis private constructor(internal val targetResolution: Size) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var targetResolution = Size(640, 480)
        fun setTargetResolution(resolution: Size): Builder = apply { targetResolution = resolution }
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun setOutputImageFormat(outputImageFormat: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis(targetResolution)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** A camera frame: goes to the analyzer unless the previous one is still open (keep only latest). */
    internal fun onFrame(frame: Image, rotation: Int) {
        val executor = executor ?: return
        val analyzer = analyzer ?: return
        if (!frameOpen.compareAndSet(false, true)) return
        val proxy = object : ImageProxy {
            override val image: Image = frame
            override val imageInfo = object : ImageInfo { override val rotationDegrees = rotation }
            override fun toBitmap(): Bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
            override fun close() = frameOpen.set(false)
        }
        try {
            executor.execute { analyzer.analyze(proxy) }
        } catch (_: RejectedExecutionException) {
            // The analyzer's executor is shut down: the frame is dropped.
            frameOpen.set(false)
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}
