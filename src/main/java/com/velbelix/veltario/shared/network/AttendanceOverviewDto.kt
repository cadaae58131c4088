/*
 * Describes an attendance summary for kotlinx.serialization; every field has a default, so missing
 * keys decode as null, false, zero or an empty punch list.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names serve directly as JSON keys, mixing camelCase and snake_case.
 */
@Serializable
data class AttendanceOverviewDto(
    val clockInTime: String? = null,
    val clockOutTime: String? = null,
    val firstPunch: String? = null,
    val lastPunch: String? = null,
    val is_clocked_in: Boolean = false,
    val punch_count: Int = 0,
    val today_punches: List<PunchItemDto> = emptyList(),
    val loggedInAt: String? = null,
    val lastPunchedAt: String? = null,
    val loggedInText: String? = null,
    val lastPunchedText: String? = null,
    val statusSummary: String? = null
)
