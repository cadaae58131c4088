/*
 * Holds a dated attendance record for kotlinx serialization, with in and out times, status, mode,
 * punch count, facility and holiday details.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any of these keys still decodes, and the
 * snake_case property names serve directly as JSON keys.
 */
@Serializable
data class AttendanceLogDto(
    val date: String = "",
    val in_time: String? = null,
    val out_time: String? = null,
    val status: String = "",
    val mode: String = "",
    val total_punches: Int = 0,
    val facility_no: String? = null,
    val record_type: String? = null,
    val is_holiday: Boolean = false,
    val holiday_name: String? = null,
)
