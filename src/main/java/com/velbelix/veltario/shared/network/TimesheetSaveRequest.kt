package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Sent as {"entries": [...]}.
 */
@Serializable
data class TimesheetSaveRequest(
    val entries: List<TimesheetSaveEntry>
)
