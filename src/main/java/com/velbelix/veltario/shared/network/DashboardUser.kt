/*
 * Holds a user's profile fields as a data class that kotlinx.serialization can encode and decode.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so input that lacks any of these keys still decodes.
 */
@Serializable
data class DashboardUser(
    val id: Int? = null,
    val name: String? = null,
    val role: String? = null,
    val employeeCode: String? = null,
    val department: String? = null,
    val avatarUrl: String? = null
)
