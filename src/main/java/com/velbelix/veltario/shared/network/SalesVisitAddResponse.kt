/*
 * Decodes a visit add response where success must be present and error defaults to null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SalesVisitAddResponse(
    val success: Boolean,
    val error: String? = null
)
