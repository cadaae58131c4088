/*
 * Serializable approval entry; missing fields take defaults, so an empty object decodes as a
 * Normal-priority Leave item.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalItemDto(
    val id: Int = 0,
    val type: String = "Leave",
    val title: String = "",
    val subtitle: String = "",
    val icon: String = "calendar_month",
    val priority: String = "Normal"
)
