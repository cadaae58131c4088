/*
 * Serializable record for one quest category; when icon, description or count is absent from
 * decoded input, it takes the declared default.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class QuestCategory(
    val id: String,
    val name: String,
    val icon: String = "⚡",
    val description: String = "",
    val count: Int = 0,
)
