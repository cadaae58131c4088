/*
 * Decodes a pointer list response; missing fields fall back to false, an empty list and a null
 * error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SalesPointersResponse(
    val success: Boolean = false,
    val data: List<DynamicPointerDto> = emptyList(),
    val error: String? = null,
)
