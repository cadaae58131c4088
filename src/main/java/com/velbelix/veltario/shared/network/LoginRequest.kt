/*
 * Serializable login credentials for a request; device_uid may be omitted and then defaults to
 * null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val identifier: String,
    val password: String,
    val device_uid: String? = null
)
