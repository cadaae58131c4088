/*
 * Serializable request carrying a match code, the updated game state and an optional winner id.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMatchMoveRequest(
    val match_code: String,
    val state: ChessGameStatePayload,
    val winner_user_id: Int? = null,
)
