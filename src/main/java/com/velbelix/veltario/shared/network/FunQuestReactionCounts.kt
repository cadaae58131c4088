/*
 * Reaction counts by kind; any field missing on decode becomes 0, and total is stored as given
 * rather than summed.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class FunQuestReactionCounts(
    val like: Int = 0,
    val celebrate: Int = 0,
    val insightful: Int = 0,
    val support: Int = 0,
    val total: Int = 0
)
