/*
 * Body naming the first and last day of the timesheet range to lock.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class TimesheetLockRequest(
    val start_date: String,
    val end_date: String
)
