/*
 * Decodes a timesheet matrix reply; defaults let a body holding only an error, or nothing, still
 * decode.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class TimesheetMatrixResponse(
    val success: Boolean = false,
    val data: TimesheetMatrixData? = null,
    val error: String? = null
)
