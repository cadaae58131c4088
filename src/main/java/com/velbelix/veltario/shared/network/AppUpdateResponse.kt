/*
 * Serializable response envelope with a success flag and optional update data or error text, both
 * null unless sent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateResponse(
    val success: Boolean,
    val data: AppUpdateData? = null,
    val error: String? = null
)
