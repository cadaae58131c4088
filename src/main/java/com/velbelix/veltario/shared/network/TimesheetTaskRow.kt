package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * A task row in the timesheet grid: the `task_id` (kept as a raw
 * JSON element, so it may be a number or a string) with display
 * metadata (project name/code, stage, status) and a `days` map of
 * day entries keyed by date string.
 */
@Serializable
data class TimesheetTaskRow(
    val task_id: JsonElement,
    val project_id: Int? = 0,
    val project_name: String? = null,
    val project_code: String? = null,
    val stage: String? = null,
    val title: String,
    val status: String? = "In Progress",
    val days: Map<String, TimesheetDayEntry> = emptyMap()
) {
    /** The task_id as a string: primitive content, or the JSON text otherwise. */
    val taskIdString: String
        get() = if (task_id is JsonPrimitive) task_id.content else task_id.toString()

    /** The task_id parsed as a number, or 0 when it is not numeric. */
    val taskIdLong: Long
        get() = taskIdString.toLongOrNull() ?: 0L
}
