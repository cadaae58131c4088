/*
 * Carries one date range of timesheet data as a single serializable value, from task rows and
 * per-day attendance to the weekly hour target and division catalogs.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Decoding needs only startDate and endDate; any absent field takes its default here, so a bare
 * range gives empty lists and maps, an unlocked week and 45 weekly hours.
 */
@Serializable
data class TimesheetMatrixData(
    val startDate: String,
    val endDate: String,
    val matrix: List<TimesheetTaskRow> = emptyList(),
    val availableTasks: List<AvailableTaskItem> = emptyList(),
    val isWeekLocked: Boolean = false,
    val dailyAttendance: Map<String, DailyAttendanceInfo> = emptyMap(),
    val weeklyCriteriaHours: Double = 45.0,
    val deliverablesCatalog: Map<String, Map<String, List<String>>> = emptyMap(),
    val pharmaCatalog: Map<String, Map<String, List<String>>> = emptyMap(),
    val solarCatalog: Map<String, Map<String, List<String>>> = emptyMap(),
    val defaultDivision: String = "PHARMA",
    val divisions: List<String> = listOf("PHARMA", "SOLAR")
)
