package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Match details returned by the network layer.
 *
 * Every field has a default, so payloads that omit a field still decode.
 */
@Serializable
data class MatchDetails(
    val id: Int = 0,
    val match_code: String = "",
    val game_code: String = "chess",
    val host_user_id: Int? = null,
    val guest_user_id: Int? = null,
    val status: String = "in_progress",
    val winner_user_id: Int? = null,
    val host_name: String? = null,
    val host_avatar: String? = null,
    val guest_name: String? = null,
    val guest_avatar: String? = null,
    /** Chess game state; null when the payload carries none. */
    val game_state: ChessGameStatePayload? = null,
)
