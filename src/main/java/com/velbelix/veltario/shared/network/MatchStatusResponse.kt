/*
 * Serializable match-status reply; every field has a default, so missing keys still decode.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class MatchStatusResponse(
    val success: Boolean = false,
    val match: MatchDetails? = null,
    val error: String? = null
)
