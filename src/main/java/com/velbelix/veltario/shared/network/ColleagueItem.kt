/*
 * Serializable colleague record; defaults let fields missing from input decode without failing.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ColleagueItem(
    val id: Int = 0,
    val name: String = "",
    val position: String? = null,
)
