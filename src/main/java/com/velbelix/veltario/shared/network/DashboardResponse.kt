/*
 * Serializable result envelope with a success flag, optional dashboard payload and optional error
 * message.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class DashboardResponse(
    val success: Boolean,
    val data: DashboardData? = null,
    val error: String? = null
)
