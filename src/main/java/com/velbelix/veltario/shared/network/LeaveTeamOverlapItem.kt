package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * A team member's leave that overlaps a requested leave.
 */
@Serializable
data class LeaveTeamOverlapItem(
    val id: Int = 0,
    val employee_id: Int = 0,
    val employee_name: String = "",
    val position: String? = null,
    val department_name: String? = null,
    val leave_type_code: String = "PL",
    val start_date: String = "",
    val end_date: String = "",
    val net_leave_days: Double = 1.0,
    val status: String = "APPROVED"
)
