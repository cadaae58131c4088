/*
 * Holds a decoded category reply; absent keys decode as false, an empty list or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class QuestCategoriesResponse(
    val success: Boolean = false,
    val categories: List<QuestCategory> = emptyList(),
    val error: String? = null,
)
