/*
 * Serializable request pairing a regularization id with an action string and optional remarks.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class RegularizationActionRequest(
    val regularization_id: Int,
    val action: String,
    val remarks: String = ""
)
