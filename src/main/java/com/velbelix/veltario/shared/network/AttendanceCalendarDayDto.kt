/*
 * Holds one calendar day's attendance entry for kotlinx.serialization, which fills any missing
 * field with its default.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names, including the backticked keyword in, are used directly as serialized keys.
 */
@Serializable
data class AttendanceCalendarDayDto(
    val date: String = "",
    val status: String = "Absent",
    val mode: String = "WFO",
    val `in`: String? = null,
    val out: String? = null,
    val is_holiday: Boolean = false,
    val holiday_name: String? = null,
)
