/*
 * Holds one leave application as exchanged over the network in a single flat record: the request
 * itself, its day counts, its approval state, and the employee, team-overlap and hierarchy details
 * joined onto it.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding. A payload that lacks a key gets the default instead, such as status PENDING or an
 * empty team_overlaps list. With no SerialName annotations, the snake_case property names are used
 * as the keys unchanged.
 */
@Serializable
data class LeaveApplication(
    val id: Int? = null,
    val employee_id: Int = 0,
    val leave_type_id: Int? = null,
    val leave_type_code: String? = "PL",
    val start_date: String = "",
    val end_date: String = "",
    val is_half_day: Int? = 0,
    val half_day_type: String? = "NONE",
    val total_calendar_days: Int? = null,
    val excluded_weekends_count: Int? = 0,
    val excluded_holidays_count: Int? = 0,
    val net_leave_days: Double? = null,
    val total_days: Int? = null,
    val reason: String? = null,
    val contact_details: String? = null,
    val handover_colleague_id: Int? = null,
    val handover_colleague_name: String? = null,
    val proof_document_url: String? = null,
    val status: String? = "PENDING",
    val approver_id: Int? = null,
    val approver_name: String? = null,
    val approver_remarks: String? = null,
    val applied_at: String? = null,
    val acted_at: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val employee_name: String? = null,
    val position: String? = null,
    val department_name: String? = null,
    val leave_type_name: String? = null,
    val team_overlap_count: Int? = 0,
    val team_overlaps: List<LeaveTeamOverlapItem> = emptyList(),
    val reporting_manager_name: String? = null,
    val hierarchy_depth: Int? = 1,
    val hierarchy_relation: String? = null
)
