/*
 * Models one day's attendance record as a kotlinx.serialization data class.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode to the declared defaults instead of failing.
 */
@Serializable
data class DailyAttendanceInfo(
    val date: String = "",
    val check_in: String? = null,
    val check_out: String? = null,
    val status: String? = null,
    val mode: String? = null,
    val remarks: String? = null,
    val attendance_hours: Double = 0.0
)
