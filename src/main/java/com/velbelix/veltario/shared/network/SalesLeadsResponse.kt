/*
 * Serializable sales-leads reply; missing keys decode to false, an empty list or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SalesLeadsResponse(
    val success: Boolean = false,
    val data: List<SalesVisit> = emptyList(),
    val error: String? = null
)
