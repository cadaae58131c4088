/*
 * Holds one decoded punch entry; the defaults let entries that lack any key still decode.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PunchItemDto(
    val id: Int = 0,
    val time: String = "",
    val raw_time: String? = null,
    val type: String = "In",
    val mode: String = "WFO",
    val source: String? = null,
)
