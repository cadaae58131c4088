package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Dashboard top-level wrapper
// ─────────────────────────────────────────────────────────────────────────────

@Serializable
data class AttendanceDashboardData(
    val roster: AttendanceRosterDto? = null,
    val calendar: List<AttendanceCalendarDayDto> = emptyList(),
    val summary: Map<String, Int> = emptyMap(),
    val logs: List<AttendanceLogDto> = emptyList(),
    val upcoming_holidays: List<AttendanceUpcomingHolidayDto> = emptyList(),
    val regularizations: List<AttendanceRegularizationDto> = emptyList(),
    val pending_approvals: PendingRegularizationApprovals? = null,
)
