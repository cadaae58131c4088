/*
 * A serializable record of one employee's hours on one work date, with project, status,
 * weekly-hour totals and hierarchy fields, whose snake_case property names are used directly as
 * the serialized keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional. A missing
 * key decodes to its default: status "pending_l1", project_utilization_pct 100.0, hierarchy_depth
 * 1, and nullable text null.
 */
@Serializable
data class TimesheetApprovalItem(
    val id: Int = 0,
    val employee_id: Int = 0,
    val first_name: String? = null,
    val last_name: String? = null,
    val emp_code: String? = null,
    val department_name: String? = null,
    val position: String? = null,
    val project_id: Int? = null,
    val project_name: String? = null,
    val project_code: String? = null,
    val company_name: String? = null,
    val enquiry_name: String? = null,
    val work_date: String = "",
    val hours_worked: Double = 0.0,
    val description: String? = null,
    val status: String = "pending_l1",
    val project_hours: Double = 0.0,
    val general_hours: Double = 0.0,
    val total_weekly_hours: Double = 0.0,
    val project_utilization_pct: Double = 100.0,
    val is_below_80: Boolean = false,
    val hierarchy_depth: Int = 1,
    val hierarchy_relation: String? = null
)
