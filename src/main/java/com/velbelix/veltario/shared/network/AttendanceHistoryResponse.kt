/*
 * Attendance-history reply: success is required, while data and error default to null when absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceHistoryResponse(
    val success: Boolean,
    val data: AttendanceHistoryData? = null,
    val error: String? = null
)
