/*
 * Serializable month of attendance history; the required year, month and day fields must be
 * present, while history decodes as empty when absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceHistoryData(
    val year: Int,
    val month: Int,
    val daysInMonth: Int,
    val startingDayOfWeek: Int,
    val history: Map<String, AttendanceHistoryEntry> = emptyMap()
)
