/*
 * Models a leave application reply for kotlinx serialization; only success is required, and the
 * other fields fall back to defaults when missing.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class LeaveApplyResponse(
    val success: Boolean,
    val message: String? = null,
    val application_id: Int? = null,
    val net_leave_days: Double? = null,
    val warnings: List<String> = emptyList(),
    val error: String? = null,
)
