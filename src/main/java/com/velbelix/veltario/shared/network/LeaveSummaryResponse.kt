/*
 * Holds a serializable leave summary reply: balances keyed by string, optional compliance data,
 * colleagues, and an error message.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking a key still decodes; snake_case names serve
 * directly as the JSON keys.
 */
@Serializable
data class LeaveSummaryResponse(
    val success: Boolean = false,
    val employee_id: Int = 0,
    val year: Int = 2026,
    val employment_status: String? = "CONFIRMED",
    val balances: Map<String, LeaveBalanceItem> = emptyMap(),
    val compliance: LeaveComplianceData? = null,
    val colleagues: List<ColleagueItem> = emptyList(),
    val error: String? = null
)
