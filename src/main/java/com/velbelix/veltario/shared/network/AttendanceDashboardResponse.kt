/*
 * Serializable reply envelope holding a success flag plus optional dashboard data or error text;
 * defaults let absent fields decode as false or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceDashboardResponse(
    val success: Boolean = false,
    val data: AttendanceDashboardData? = null,
    val error: String? = null
)
