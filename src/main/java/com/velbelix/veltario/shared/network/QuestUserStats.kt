/*
 * Holds one user's quest statistics as a serializable value, with defaults so decoding succeeds
 * when a property is absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys unchanged, since no SerialName overrides them.
 */
@Serializable
data class QuestUserStats(
    val user_id: Int = 0,
    val total_xp: Int = 0,
    val level_tier: String = "Novice Sleuth 🐣",
    val solved_count: Int = 0,
    val attempted_count: Int = 0,
    val accuracy_rate: Double = 0.0,
    val current_streak: Int = 0,
    val max_streak: Int = 0,
    val next_level_xp: Int = 50,
    val progress_percent: Int = 0
)
