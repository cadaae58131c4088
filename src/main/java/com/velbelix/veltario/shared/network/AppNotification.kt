/*
 * Holds one notification record as a serializable data class whose property names are used as its
 * JSON keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is missing; for example, an
 * absent priority becomes MEDIUM.
 */
@Serializable
data class AppNotification(
    val id: Int = 0,
    val uid: String? = null,
    val user_id: Int = 0,
    val type: String = "GENERAL",
    val title: String = "",
    val message: String = "",
    val priority: String = "MEDIUM",
    val is_read: Boolean = false,
    val is_acknowledged: Boolean = false,
    val created_at: String? = null
)
