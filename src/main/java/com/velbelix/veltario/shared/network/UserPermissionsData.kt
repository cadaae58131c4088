/*
 * Serializable role data; the permission list falls back to empty when the field is missing.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class UserPermissionsData(
    val role_id: Int,
    val role_name: String,
    val permissions: List<String> = emptyList(),
)
