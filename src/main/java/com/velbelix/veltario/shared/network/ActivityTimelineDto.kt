/*
 * Serializable model of one activity timeline entry.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Defaults fill in any field absent from decoded input.
 */
@Serializable
data class ActivityTimelineDto(
    val id: Int = 0,
    val time: String = "",
    val description: String = "",
    val is_latest: Boolean = false,
)
