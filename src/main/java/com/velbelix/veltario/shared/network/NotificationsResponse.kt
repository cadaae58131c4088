/*
 * Models a notifications reply; absent fields decode as false, an empty list, or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResponse(
    val success: Boolean = false,
    val data: List<AppNotification> = emptyList(),
    val error: String? = null
)
