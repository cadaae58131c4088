/*
 * A serializable reply model whose defaults let absent keys decode as false or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names are the wire keys as written, since nothing renames them.
 */
@Serializable
data class CreateMatchResponse(
    val success: Boolean = false,
    val match_id: Int? = null,
    val match_code: String? = null,
    val status: String? = null,
    val game_code: String? = null,
    val error: String? = null,
)
