/*
 * Serializable success-or-error result where absent keys decode to false and null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class GameScoreSaveResponse(
    val success: Boolean = false,
    val error: String? = null
)
