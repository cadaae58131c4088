/*
 * Decoded reply for timesheet approvals: success flag, items and optional error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as failure with no items and no error.
 */
@Serializable
data class TimesheetApprovalResponse(
    val success: Boolean = false,
    val data: List<TimesheetApprovalItem> = emptyList(),
    val error: String? = null
)
