/*
 * Decodes one category and its actions; missing JSON fields become empty strings, zero or an empty
 * list.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class DynamicCategoryDto(
    val category_key: String = "",
    val title: String = "",
    val subtitle: String = "",
    val sort_order: Int = 0,
    val actions: List<DynamicActionDto> = emptyList(),
)
