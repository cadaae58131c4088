/*
 * Holds one quiz question as kotlinx.serialization decodes it, with the user's attempt state and
 * the answer fields, which stay null unless supplied.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, for example into
 * medium difficulty, 50 base XP and 45 seconds.
 */
@Serializable
data class QuestQuestion(
    val id: Int = 0,
    val uuid: String = "",
    val category: String = "logic_lateral",
    val difficulty: String = "medium",
    val title: String = "",
    val question_text: String = "",
    val question_image: String? = null,
    val options: List<String> = emptyList(),
    val base_xp: Int = 50,
    val time_limit_sec: Int = 45,
    val is_daily_challenge: Boolean = false,
    val hint_text: String? = null,
    val user_attempted: Boolean = false,
    val user_is_correct: Boolean? = null,
    val user_selected_option: Int? = null,
    val correct_option: Int? = null,
    val explanation_text: String? = null
)
