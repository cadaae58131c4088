/*
 * Holds one post decoded with kotlinx.serialization, bundling its author, department, kudos
 * recipient, comments and reaction totals.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes, with ids and kudos_to falling
 * back to 0. The snake_case property names are used unchanged as the JSON keys.
 */
@Serializable
data class FunQuestPost(
    val id: Int = 0,
    val user_id: Int = 0,
    val content: String = "",
    val type: String = "text",
    val media_url: String? = null,
    val kudos_to: Int = 0,
    val kudos_user_name: String? = null,
    val kudos_user_avatar: String? = null,
    val user_name: String? = null,
    val user_avatar: String? = null,
    val department_name: String? = null,
    val department_id: Int = 0,
    val status: String = "published",
    val created_at: String? = null,
    val comments: List<FunQuestComment> = emptyList(),
    val reaction_counts: FunQuestReactionCounts = FunQuestReactionCounts(),
    val user_reaction: String? = null  // current user's reaction, or null if none
)
