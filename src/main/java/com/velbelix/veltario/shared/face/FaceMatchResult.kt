/*
 * Outcome of one match attempt; isDebounced marks a repeat match inside that employee's cooldown.
 */
package com.velbelix.veltario.shared.face

import com.velbelix.veltario.shared.network.KioskFaceProfile

data class FaceMatchResult(
    val isMatched: Boolean = false,
    val profile: KioskFaceProfile? = null,
    val confidence: Float = 0.0f,
    val isDebounced: Boolean = false
)
