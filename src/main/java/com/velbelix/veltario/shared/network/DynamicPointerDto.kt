/*
 * Serializable pointer entry; any field missing from the input takes its default, so division
 * becomes GENERAL.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class DynamicPointerDto(
    val id: Int = 0,
    val division: String = "GENERAL",
    val pointer_text: String = "",
    val sort_order: Int = 0,
    val is_active: Int = 1
)
