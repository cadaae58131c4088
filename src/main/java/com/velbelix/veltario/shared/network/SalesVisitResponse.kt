/*
 * Decodes a JSON reply holding counts, a list of sales visits and an optional error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to null or an empty list.
 */
@Serializable
data class SalesVisitResponse(
    val draw: Int? = null,
    val recordsTotal: Int? = null,
    val recordsFiltered: Int? = null,
    val data: List<SalesVisit> = emptyList(),
    val error: String? = null
)
