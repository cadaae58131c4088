package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Reply of auth/login and auth/me; every field has a default, so a failure body with only a
 * message or error still decodes.
 */
@Serializable
data class LoginResponse(
    val success: Boolean = false,
    val token: String? = null,
    val user: UserInfo? = null,
    val message: String? = null,
    val error: String? = null
)
