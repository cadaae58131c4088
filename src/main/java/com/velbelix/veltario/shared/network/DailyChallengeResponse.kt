/*
 * Models the daily challenge reply: success flag, challenge, user stats and error text.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is absent.
 */
@Serializable
data class DailyChallengeResponse(
    val success: Boolean = false,
    val daily_challenge: QuestQuestion? = null,
    val user_stats: QuestUserStats? = null,
    val error: String? = null
)
