/*
 * Holds a serialized reply carrying a success flag, comment id, comment list and optional error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so replies missing any key still decode.
 */
@Serializable
data class FunQuestCommentResponse(
    val success: Boolean = false,
    val comment_id: Int = 0,
    val comments: List<FunQuestComment> = emptyList(),
    val error: String? = null
)
