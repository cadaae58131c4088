/*
 * Serializable weekly summary holding a total-hours label and per-day float values, each defaulted
 * when the field is absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyOverviewDto(
    val totalHoursText: String = "0 hours",
    val dailyHeights: List<Float> = emptyList()
)
