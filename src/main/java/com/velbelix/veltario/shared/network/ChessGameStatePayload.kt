/*
 * Carries a chess game snapshot as a serializable payload whose property names serve directly as
 * its keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the input decode as null.
 */
@Serializable
data class ChessGameStatePayload(
    val board_string: String? = null,
    val turn: String? = null,
    val moves: Int? = null,
    val white_clock: Int? = null,
    val black_clock: Int? = null,
    val last_move_from: Int? = null,
    val last_move_to: Int? = null
)
