/*
 * Carries one answer submission; time_taken_sec defaults to 10 when the caller omits it.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class QuestSubmitRequest(
    val question_id: Int,
    val selected_option: Int,
    val time_taken_sec: Int = 10,
)
