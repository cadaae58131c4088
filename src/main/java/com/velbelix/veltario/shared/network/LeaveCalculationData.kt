/*
 * Holds one leave calculation result: the date range, half-day flag, day counts, excluded items
 * and working dates.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding.
 */
@Serializable
data class LeaveCalculationData(
    val start_date: String = "",
    val end_date: String = "",
    val is_half_day: Boolean = false,
    val total_calendar_days: Int = 0,
    val excluded_weekends_count: Int = 0,
    val excluded_holidays_count: Int = 0,
    val net_leave_days: Double = 0.0,
    val excluded_breakdown: List<LeaveExcludedItem> = emptyList(),
    val working_dates: List<String> = emptyList(),
)
