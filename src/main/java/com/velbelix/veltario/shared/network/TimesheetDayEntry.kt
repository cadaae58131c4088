/*
 * Holds one day's timesheet hours and status as a serializable value, whose property names serve
 * directly as the serialized keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts objects that omit any key.
 */
@Serializable
data class TimesheetDayEntry(
    val allocated: Double = 0.0,
    val logged: Double = 0.0,
    val original_logged: Double = 0.0,
    val reason: String? = null,
    val statusUpdate: String? = null,
    val is_leave: Int = 0,
    val is_half_day: Int = 0,
    val early_leave_reason: String? = null,
    val ts_id: Int? = null,
    val ts_status: String? = null,
)
