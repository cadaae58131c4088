/*
 * Models one upcoming holiday; missing JSON fields decode to empty strings.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceUpcomingHolidayDto(
    val name: String = "",
    val holiday_date: String = "",
    val formatted_date: String = "",
)
