/*
 * Decodes the outcome of an attendance request; every field has a default, so JSON without that
 * key gives false or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceResponse(
    val success: Boolean = false,
    val action: String? = null,
    val message: String? = null,
    val error: String? = null
)
