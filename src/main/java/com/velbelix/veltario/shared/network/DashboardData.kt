/*
 * Models the dashboard payload decoded with kotlinx.serialization, where every section has a
 * default value.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * With no SerialName, the snake_case property names are the JSON keys, and missing keys decode as
 * null or an empty list.
 */
@Serializable
data class DashboardData(
    val user: DashboardUser? = null,
    val stats: DashboardStats? = null,
    val leaves_summary: LeavesSummaryDto? = null,
    val attendance_overview: AttendanceOverviewDto? = null,
    val weekly_overview: WeeklyOverviewDto? = null,
    val approvals: List<ApprovalItemDto> = emptyList(),
    val activities: List<ActivityTimelineDto> = emptyList(),
)
