/*
 * Holds one detection pass's output; defaults mean no face and empty lists, though liveness
 * defaults to true.
 */
package com.velbelix.veltario.shared.face

data class FaceDetectionResult(
    val faceDetected: Boolean = false,
    val faceCount: Int = 0,
    val boundingBox: List<Float> = emptyList(),
    val embedding: List<Float> = emptyList(),
    val isBlinkingOrLive: Boolean = true
)
