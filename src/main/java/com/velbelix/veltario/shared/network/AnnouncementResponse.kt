/*
 * Decodes the active-announcements reply; missing keys give false and an empty list.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementResponse(
    val success: Boolean = false,
    val data: List<AnnouncementDto> = emptyList()
)
