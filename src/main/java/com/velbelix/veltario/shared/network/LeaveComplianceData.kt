/*
 * Serializable leave-compliance record; kotlinx.serialization fills any missing field from its
 * default, so sparse input decodes with nothing availed and 10.0 still remaining.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class LeaveComplianceData(
    val employment_status: String? = "CONFIRMED",
    val min_pl_availed_target: Double = 10.0,
    val pl_availed_count: Double = 0.0,
    val min_pl_remaining_to_avail: Double = 10.0,
    val max_carry_forward_limit: Int = 45
)
