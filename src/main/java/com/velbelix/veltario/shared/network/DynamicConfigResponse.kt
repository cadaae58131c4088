/*
 * Response envelope with a success flag, an optional payload and an optional error, each taking
 * its default when the field is absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class DynamicConfigResponse(
    val success: Boolean = false,
    val data: DynamicConfigData? = null,
    val error: String? = null,
)
