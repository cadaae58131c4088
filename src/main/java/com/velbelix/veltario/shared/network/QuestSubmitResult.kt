/*
 * A serializable value holding an answer's correctness, chosen and correct options, XP breakdown,
 * streak, level and explanation.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys as written, and every field has a default, so a missing key
 * decodes as false, zero or an empty string.
 */
@Serializable
data class QuestSubmitResult(
    val is_correct: Boolean = false,
    val correct_option: Int = 0,
    val selected_option: Int = 0,
    val xp_earned: Int = 0,
    val base_xp: Int = 0,
    val bonus_points: Int = 0,
    val current_streak: Int = 0,
    val total_xp: Int = 0,
    val level_tier: String = "",
    val accuracy_rate: Double = 0.0,
    val explanation_text: String = "",
    val title: String = ""
)
