/*
 * Holds one team leave entry for kotlinx.serialization, with property names used as the serialized
 * keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an approved, one-day PL leave with
 * empty name and dates.
 */
@Serializable
data class TeamScheduleEntry(
    val id: Int = 0,
    val employee_id: Int = 0,
    val employee_name: String = "",
    val position: String? = null,
    val department_name: String? = null,
    val leave_type_code: String = "PL",
    val start_date: String = "",
    val end_date: String = "",
    val net_leave_days: Double = 1.0,
    val is_half_day: Boolean = false,
    val half_day_type: String? = null,
    val status: String = "APPROVED",
    val reason: String? = null,
    val avatar: String? = null
)
