/*
 * Carries one month's decoded team schedule reply: its entries or an error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Absent fields fall back to these defaults, so success reads false.
 */
@Serializable
data class TeamScheduleResponse(
    val success: Boolean = false,
    val month: String = "",
    val data: List<TeamScheduleEntry> = emptyList(),
    val error: String? = null,
)
