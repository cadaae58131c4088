/*
 * Serializable reply with a success flag; data and error default to null when absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyTimesheetResponse(val success: Boolean, val data: WeeklyTimesheetData? = null, val error: String? = null)
