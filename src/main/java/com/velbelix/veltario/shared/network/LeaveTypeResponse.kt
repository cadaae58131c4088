package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Only the data list is read.
 */
@Serializable
data class LeaveTypeResponse(
    val data: List<LeaveType> = emptyList()
)
