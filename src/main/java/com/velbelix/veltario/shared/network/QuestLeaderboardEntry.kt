/*
 * One leaderboard row as a kotlinx-serializable data class; every field has a default, so decoding
 * tolerates missing keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are the serialized keys as written, and absent values fall back to
 * level_reached 1 and a star badge.
 */
@Serializable
data class QuestLeaderboardEntry(
    val rank: Int = 0,
    val user_id: Int = 0,
    val name: String = "",
    val username: String = "",
    val department: String = "",
    val designation: String = "",
    val avatar: String = "",
    val total_xp: Int = 0,
    val score: Int = 0,
    val level_reached: Int = 1,
    val achieved_at: String? = null,
    val level_tier: String = "",
    val solved_count: Int = 0,
    val attempted_count: Int = 0,
    val accuracy_rate: Double = 0.0,
    val current_streak: Int = 0,
    val max_streak: Int = 0,
    val badge: String = "🌟"
)
