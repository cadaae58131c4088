/*
 * Serializable dashboard counters whose snake_case property names serve directly as JSON keys,
 * defaulting to zero when absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class DashboardStats(
    val pending_approvals: Int = 0,
    val upcoming_meetings: Int = 0
)
