/*
 * Carries raw user input plus employee, persona, screen and modality; only raw_input must be
 * supplied, since the other fields have defaults.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SophiaProcessRequest(
    val raw_input: String,
    val employee_id: Int = 1,
    val persona: String = "TEAMMATE",
    val active_screen: String = "HOME",
    val modality: String = "VOICE"
)
