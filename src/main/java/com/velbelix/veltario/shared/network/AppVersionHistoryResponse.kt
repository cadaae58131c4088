/*
 * Models a version-history reply as a success flag, history items and optional error, each
 * defaulted when absent from input.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionHistoryResponse(
    val success: Boolean = false,
    val data: List<AppVersionHistoryItem> = emptyList(),
    val error: String? = null
)
