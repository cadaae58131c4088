/*
 * Serializable reaction reply; every field has a default, so missing keys still decode and an
 * absent success reads as false.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class FunQuestReactionResponse(
    val success: Boolean = false,
    val action: String? = null,
    val counts: FunQuestReactionCounts? = null,
    val user_reaction: String? = null,
    val error: String? = null,
)
