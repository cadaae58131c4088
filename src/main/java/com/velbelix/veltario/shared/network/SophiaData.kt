/*
 * Models one JSON response whose snake_case property names are the payload keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Missing keys fall back to defaults, so an empty object decodes with confidence 1.0 and
 * action_type NONE.
 */
@Serializable
data class SophiaData(
    val trace_id: String? = null,
    val intent: String? = null,
    val confidence: Double = 1.0,
    val spoken_reply: String? = null,
    val persona: String? = null,
    val micro_thoughts: List<String> = emptyList(),
    val interactive_chips: List<String> = emptyList(),
    val action_type: String = "NONE",
    val rich_card: JsonObject? = null,
    val telemetry: SophiaTelemetry? = null
)
