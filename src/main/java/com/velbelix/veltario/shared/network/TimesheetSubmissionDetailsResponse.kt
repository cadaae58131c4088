package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Only data is read; it is null when the body has none.
 */
@Serializable
data class TimesheetSubmissionDetailsResponse(
    val data: TimesheetSubmissionDetailsData? = null
)
