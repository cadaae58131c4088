/*
 * Serializable registration reply; each field has a default, so missing keys decode as false or
 * null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskRegisterResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
