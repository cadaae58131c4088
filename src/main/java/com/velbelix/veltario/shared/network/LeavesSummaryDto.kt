/*
 * Serializable leave balance; absent fields decode as 23.0 available out of 24.0 total.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class LeavesSummaryDto(
    val available: Double = 23.0,
    val total: Double = 24.0,
)
