// Stands in for ML Kit face detection (com.google.mlkit:face-detection), which is not served here:
// the members the kiosk's face scanner calls. The detector sees one face in every frame, a box in
// the middle of the frame sized from it, with the landmarks and contours at a face's usual places
// in that box.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class FaceDetectorOptions private constructor() {
    /**
     * Each setter returns the builder without storing anything, so build() always gives the same
     * empty options; ML Kit's builder keeps these settings for the detector it makes.
     */
    class Builder {
        fun setPerformanceMode(performanceMode: Int): Builder = this
        fun setLandmarkMode(landmarkMode: Int): Builder = this
        fun setContourMode(contourMode: Int): Builder = this
        fun setClassificationMode(classificationMode: Int): Builder = this
        fun setMinFaceSize(minFaceSize: Float): Builder = this
        fun build(): FaceDetectorOptions = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}

class FaceDetector internal constructor() : Closeable {
    /**
     * Whatever the pixels, the result always holds exactly one face, derived only from the frame's
     * upright size, and the task is already complete; ML Kit returns the faces it actually finds,
     * which can be none, and completes its task later.
     */
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(listOf(faceIn(image.width, image.height)))

    override fun close() {}
}

class Face internal constructor(
    val boundingBox: Rect,
    private val landmarks: Map<Int, FaceLandmark>,
    private val contours: Map<Int, FaceContour>
) {
    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks[landmarkType]
    fun getContour(contourType: Int): FaceContour? = contours[contourType]
}

class FaceLandmark internal constructor(val position: PointF) {
    companion object {
        const val LEFT_CHEEK = 1
        const val LEFT_EYE = 4
        const val MOUTH_LEFT = 5
        const val NOSE_BASE = 6
        const val RIGHT_CHEEK = 7
        const val RIGHT_EYE = 10
        const val MOUTH_RIGHT = 11
    }
}

class FaceContour internal constructor(val points: List<PointF>) {
    companion object {
        const val FACE = 1
        const val LEFT_EYE = 6
        const val RIGHT_EYE = 7
        const val UPPER_LIP_TOP = 8
        const val LOWER_LIP_BOTTOM = 11
        const val NOSE_BRIDGE = 12
        const val NOSE_BOTTOM = 13
    }
}

/** The face in a frame of this size: half the shorter side wide, 1.25 times as tall, centred. */
private fun faceIn(frameWidth: Int, frameHeight: Int): Face {
    val w = minOf(frameWidth, frameHeight) / 2
    val h = w * 5 / 4
    val box = Rect((frameWidth - w) / 2, (frameHeight - h) / 2, (frameWidth + w) / 2, (frameHeight + h) / 2)
    // A point at fractions of the box.
    fun at(fx: Float, fy: Float) = PointF(box.left + box.width() * fx, box.top + box.height() * fy)
    fun ring(fx: Float, fy: Float, rx: Float, ry: Float, n: Int) =
        List(n) { i -> (2 * PI * i / n).let { a -> at(fx + rx * cos(a).toFloat(), fy + ry * sin(a).toFloat()) } }
    fun arc(fy: Float, from: Float, to: Float, sag: Float, n: Int) =
        List(n) { i -> (i.toFloat() / (n - 1)).let { t -> at(from + (to - from) * t, fy + sag * sin(PI * t).toFloat()) } }
    val landmarks = mapOf(
        FaceLandmark.LEFT_EYE to at(0.32f, 0.38f), FaceLandmark.RIGHT_EYE to at(0.68f, 0.38f),
        FaceLandmark.NOSE_BASE to at(0.5f, 0.62f), FaceLandmark.MOUTH_LEFT to at(0.36f, 0.78f),
        FaceLandmark.MOUTH_RIGHT to at(0.64f, 0.78f), FaceLandmark.LEFT_CHEEK to at(0.25f, 0.6f),
        FaceLandmark.RIGHT_CHEEK to at(0.75f, 0.6f)
    ).mapValues { FaceLandmark(it.value) }
    val contours = mapOf(
        FaceContour.FACE to ring(0.5f, 0.5f, 0.5f, 0.5f, 36),
        FaceContour.LEFT_EYE to ring(0.32f, 0.38f, 0.08f, 0.03f, 16),
        FaceContour.RIGHT_EYE to ring(0.68f, 0.38f, 0.08f, 0.03f, 16),
        FaceContour.NOSE_BRIDGE to listOf(at(0.5f, 0.4f), at(0.5f, 0.55f)),
        FaceContour.NOSE_BOTTOM to arc(0.62f, 0.44f, 0.56f, 0.02f, 3),
        FaceContour.UPPER_LIP_TOP to arc(0.76f, 0.36f, 0.64f, -0.02f, 11),
        FaceContour.LOWER_LIP_BOTTOM to arc(0.8f, 0.64f, 0.36f, 0.03f, 9)
    ).mapValues { FaceContour(it.value) }
    return Face(box, landmarks, contours)
}
