/*
 * Serializable client entry holding an id, a company name and an optional tier that defaults to
 * null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class VisitClientOption(
    val id: Int,
    val company_name: String,
    val tier: String? = null
)
