/*
 * Serializable permissions reply with a success flag; data and error default to null when absent
 * from the input.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class UserPermissionsResponse(
    val success: Boolean,
    val data: UserPermissionsData? = null,
    val error: String? = null
)
