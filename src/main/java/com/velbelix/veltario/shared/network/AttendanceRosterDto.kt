/*
 * Decodes a shift roster; missing JSON keys fall back to the shown shift name and its
 * 09:30:00–18:30:00 times.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceRosterDto(
    val shift_name: String? = "General Shift",
    val start_time: String? = "09:30:00",
    val end_time: String? = "18:30:00"
)
