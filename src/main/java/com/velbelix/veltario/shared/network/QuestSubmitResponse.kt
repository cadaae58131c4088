/*
 * Serializable reply with a success flag, an optional result and an optional error, where defaults
 * cover missing keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class QuestSubmitResponse(
    val success: Boolean = false,
    val result: QuestSubmitResult? = null,
    val error: String? = null
)
