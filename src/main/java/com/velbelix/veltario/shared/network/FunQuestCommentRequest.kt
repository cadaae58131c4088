/*
 * Body sent to add a comment, carrying the post's id and the comment text.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class FunQuestCommentRequest(
    val post_id: Int,
    val content: String,
)
