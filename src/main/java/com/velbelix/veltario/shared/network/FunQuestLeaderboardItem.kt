/*
 * Holds one leaderboard entry that kotlinx.serialization decodes from data.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input lacking a key decodes to 0, an empty string or null.
 */
@Serializable
data class FunQuestLeaderboardItem(
    val id: Int = 0,
    val name: String = "",
    val avatar: String? = null,
    val department_name: String? = null,
    val score: Int = 0,
    val rank: Int = 0
)
