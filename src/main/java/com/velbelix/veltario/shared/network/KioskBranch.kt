/*
 * Serializable branch record in which a missing code, city or state decodes as an empty string,
 * and a missing is_head_office decodes as 0.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskBranch(
    val id: Int,
    val name: String,
    val code: String = "",
    val city: String = "",
    val state: String = "",
    val is_head_office: Int = 0
)
