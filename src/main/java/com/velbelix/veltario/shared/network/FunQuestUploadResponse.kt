/*
 * Serializable result record whose defaulted fields let JSON that omits any key still decode,
 * giving false or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class FunQuestUploadResponse(
    val success: Boolean = false,
    val media_url: String? = null,
    val file_name: String? = null,
    val type: String? = null,
    val error: String? = null
)
