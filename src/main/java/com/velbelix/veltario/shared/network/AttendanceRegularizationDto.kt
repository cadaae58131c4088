/*
 * Holds one attendance regularization request for serialization, together with its manager and HR
 * review fields and the employee's name and code. Property names use snake_case so they match the
 * serialized keys without renaming.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key. A missing status
 * becomes "Pending" and a missing id becomes 0.
 */
@Serializable
data class AttendanceRegularizationDto(
    val id: Int = 0,
    val employee_id: Int? = null,
    val date: String = "",
    val in_time: String? = null,
    val out_time: String? = null,
    val regularization_type: String? = null,
    val reason: String? = null,
    val status: String = "Pending",
    val manager_id: Int? = null,
    val manager_status: String? = null,
    val manager_remarks: String? = null,
    val hr_id: Int? = null,
    val hr_status: String? = null,
    val hr_remarks: String? = null,
    val manager_name: String? = null,
    val hr_name: String? = null,
    val stage_label: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val code: String? = null,

    val approval_tier: String? = null,
    val tier_level: Int? = null
)
