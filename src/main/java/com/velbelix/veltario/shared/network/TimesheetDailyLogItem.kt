/*
 * Describes one daily timesheet entry that kotlinx.serialization can decode, with defaults filling
 * any absent fields.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * A missing key takes its default, but an explicit null for a non-nullable field still fails
 * decoding.
 */
@Serializable
data class TimesheetDailyLogItem(
    val id: Int = 0,
    val work_date: String = "",
    val project_id: Int? = null,
    val project_name: String = "General Work",
    val hours_worked: Double = 0.0,
    val description: String? = null,
    val is_project_work: Int = 1,
)
