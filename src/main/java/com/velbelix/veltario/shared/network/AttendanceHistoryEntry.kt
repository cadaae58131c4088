/*
 * One dated attendance record for serialization; every field except date may be null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceHistoryEntry(
    val date: String,
    val check_in: String?,
    val check_out: String?,
    val mode: String?,
    val status: String?
)
