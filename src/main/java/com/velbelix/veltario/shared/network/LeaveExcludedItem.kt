/*
 * Serializable excluded-date entry; each field decodes to an empty string when absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class LeaveExcludedItem(
    val date: String = "",
    val type: String = "",
    val reason: String = ""
)
