/*
 * Serializable record of one timesheet entry; only id and start_time are required, while end time,
 * duration and text fields may be null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyTimesheetEntry(
    val id: Int,
    val start_time: String,
    val end_time: String?,
    val duration_seconds: Int?,
    val description: String?,
    val task_title: String?,
    val project_name: String?
)
