/*
 * Models a card-parse reply for kotlinx.serialization, where every field has a default so missing
 * keys still decode.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class CardParseResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val data: ParsedCardData? = null
)
