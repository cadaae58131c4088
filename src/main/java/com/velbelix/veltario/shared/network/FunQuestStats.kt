/*
 * Holds one user's quest progress, counters and leaderboard as received over the network.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a payload omits any key; property
 * names double as JSON keys.
 */
@Serializable
data class FunQuestStats(
    val xp: Int = 0,
    val level: Int = 1,
    val level_title: String = "Novice Explorer",
    val badge: String = "🌱",
    val posts_count: Int = 0,
    val kudos_received: Int = 0,
    val kudos_given: Int = 0,
    val reactions_given: Int = 0,
    val streak_days: Int = 0,
    val leaderboard: List<FunQuestLeaderboardItem> = emptyList()
)
