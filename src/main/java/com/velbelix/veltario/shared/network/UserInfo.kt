/*
 * Holds one user's account, role, kiosk and branch details as a serializable record, where every
 * field except id, email and role_id has a default.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, so snake_case fields match snake_case keys while
 * avatarUrl expects a camelCase key; absent defaulted keys take their defaults.
 */
@Serializable
data class UserInfo(
    val id: Int,
    val first_name: String? = null,
    val last_name: String? = null,
    val name: String? = null,
    val email: String,
    val employee_id: String? = null,
    val role_id: Int,
    val role_name: String? = null,
    val is_kiosk: Boolean = false,
    val kiosk_name: String? = null,
    val branch_id: Int? = null,
    val branch_name: String? = null,
    val admin_pin: String? = null,
    val permissions: List<String> = emptyList(),
    val avatarUrl: String? = null,
    val designation: String? = null
)
