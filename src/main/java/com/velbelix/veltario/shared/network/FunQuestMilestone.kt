/*
 * Serializable record for one milestone entry, with a default value for every property.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, and any absent field takes its default below.
 */
@Serializable
data class FunQuestMilestone(
    val id: Int = 0,
    val user_id: Int = 0,
    val content: String = "",
    val type: String = "milestone",
    val user_name: String? = null,
    val kudos_user_name: String? = null,
    val created_at: String? = null,
)
