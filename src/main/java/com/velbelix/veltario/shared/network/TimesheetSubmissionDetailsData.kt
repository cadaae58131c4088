package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * A submitted week with its daily logs. Defaults let decoding succeed when the payload omits any
 * field.
 */
@Serializable
data class TimesheetSubmissionDetailsData(
    val id: Int = 0,
    val employee_name: String = "",
    val start_date: String = "",
    val end_date: String = "",
    val total_hours: Double = 0.0,
    val status: String = "",
    val logs: List<TimesheetDailyLogItem> = emptyList(),
)
