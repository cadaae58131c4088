/*
 * Holds one timesheet row for kotlinx serialization; only work_date, task_id and logged must be
 * given, and every other field has a default.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * is_leave and is_half_day are Int flags that default to 0, and work_date is a String whose format
 * is not checked here.
 */
@Serializable
data class TimesheetSaveEntry(
    val work_date: String,
    val task_id: String,
    val project_id: Int = 0,
    val logged: Double,
    val allocated: Double = 0.0,
    val reason: String? = null,
    val task_status_update: String? = null,
    val is_leave: Int = 0,
    val is_half_day: Int = 0,
    val early_leave_reason: String? = null
)
