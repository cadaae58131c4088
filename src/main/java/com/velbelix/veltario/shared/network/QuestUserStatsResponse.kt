/*
 * Quest stats reply; every field has a default, so JSON without those keys still decodes.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class QuestUserStatsResponse(
    val success: Boolean = false,
    val stats: QuestUserStats? = null,
    val error: String? = null
)
