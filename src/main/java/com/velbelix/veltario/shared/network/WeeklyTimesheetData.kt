/*
 * Serializable week bounded by start and end date strings, with timesheet entries grouped under
 * date-string keys and defaulting to an empty map.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyTimesheetData(
        val start_date: String,
        val end_date: String,
        val entries_by_date: Map<String, List<WeeklyTimesheetEntry>> = emptyMap()
)
