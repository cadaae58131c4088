/*
 * Holds one leave type as a serializable record; every field except name has a default, so
 * decoding succeeds when only name is present.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are used directly as the serialized keys.
 */
@Serializable
data class LeaveType(
    val id: Int = 0,
    val code: String = "PL",
    val name: String,
    val category: String = "Paid",
    val annual_quota: Double? = 24.0,
    val monthly_accrual_rate: Double? = 2.0,
    val max_consecutive_days: Int? = 15,
    val advance_notice_days: Int? = 2,
    val default_days_per_year: Int? = null,
    val is_paid: Int? = 1,
    val description: String? = null
)
