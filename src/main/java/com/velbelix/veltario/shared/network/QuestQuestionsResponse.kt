/*
 * Models a serialized quest questions reply; absent fields decode as failure, no questions and no
 * error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class QuestQuestionsResponse(
    val success: Boolean = false,
    val questions: List<QuestQuestion> = emptyList(),
    val error: String? = null,
)
