/*
 * Holds one announcement record for kotlinx.serialization; id, title and message must be present,
 * and any other omitted field takes its default.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names are used unchanged as the serialized keys, so snake_case names like badge_text
 * must match the incoming keys exactly.
 */
@Serializable
data class AnnouncementDto(
    val id: Int,
    val title: String,
    val message: String,
    val type: String = "info",
    val badge_text: String? = null,
    val show_on_login_banner: Int = 1,
    val show_on_mobile_dialog: Int = 1,
    val status: String = "active",
    val scheduled_at: String? = null,
    val expires_at: String? = null,
    val action_url: String? = null,
    val action_label: String? = null,
    val created_at: String? = null
)
