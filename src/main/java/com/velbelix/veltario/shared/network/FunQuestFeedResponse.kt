/*
 * Models one decoded feed reply, pairing its content lists with a success flag and optional error
 * text.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the payload decode as false, empty lists or
 * null.
 */
@Serializable
data class FunQuestFeedResponse(
    val success: Boolean = false,
    val posts: List<FunQuestPost> = emptyList(),
    val stats: FunQuestStats? = null,
    val birthdays: List<FunQuestBirthday> = emptyList(),
    val milestones: List<FunQuestMilestone> = emptyList(),
    val error: String? = null,
)
