/*
 * Serializable leaderboard reply; any field absent from decoded input defaults to success false,
 * an empty entry list, or a null error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class QuestLeaderboardResponse(
    val success: Boolean = false,
    val leaderboard: List<QuestLeaderboardEntry> = emptyList(),
    val error: String? = null,
)
