/*
 * Holds attendance regularizations awaiting approval in two tiers, with a pending count and
 * manager and HR flags.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the payload omits any field.
 */
@Serializable
data class PendingRegularizationApprovals(
    val tier1: List<AttendanceRegularizationDto> = emptyList(),
    val tier2: List<AttendanceRegularizationDto> = emptyList(),
    val total_pending: Int = 0,
    val is_manager: Boolean = false,
    val is_hr: Boolean = false,
)
