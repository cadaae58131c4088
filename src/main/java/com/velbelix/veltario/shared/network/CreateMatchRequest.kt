/*
 * Serializable payload for creating a match; game_code defaults to chess, and the guest and
 * initial state may stay null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateMatchRequest(
    val game_code: String = "chess",
    val guest_user_id: Int? = null,
    val initial_state: String? = null,
)
