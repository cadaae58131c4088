/*
 * Serializable request body holding one required integer id, with no default, so decoding fails
 * without it.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationAcknowledgeRequest(
    val id: Int
)
