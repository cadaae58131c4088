/*
 * Result envelope where fields missing from decoded input fall back to defaults: success is false,
 * and data and error are null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SophiaProcessResponse(
    val success: Boolean = false,
    val data: SophiaData? = null,
    val error: String? = null
)
