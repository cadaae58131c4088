/*
 * Declares one serializable data record; keys missing from input decode to default values.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Each property name, snake_case included, is its serialized key; an absent id becomes 0, other
 * absent fields null.
 */
@Serializable
data class FunQuestBirthday(
    val id: Int = 0,
    val first_name: String? = null,
    val last_name: String? = null,
    val name: String? = null,
    val dob_md: String? = null,
    val avatar: String? = null,
    val department_name: String? = null
)
