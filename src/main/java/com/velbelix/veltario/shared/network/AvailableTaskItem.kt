package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * id is a JsonElement so both numeric and string ids decode; an absent project_id becomes 0, but
 * an explicit null stays null.
 */
@Serializable
data class AvailableTaskItem(
    val id: JsonElement,
    val title: String,
    val project_code: String? = null,
    val project_id: Int? = 0,
    val stage: String? = null
) {
    // Primitive ids yield their raw content (no JSON quotes); other elements their JSON text
    val idString: String get() = if (id is JsonPrimitive) id.content else id.toString()
}
