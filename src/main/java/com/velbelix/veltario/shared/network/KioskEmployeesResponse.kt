/*
 * Wraps the employee list reply; absent keys decode as unsuccessful with an empty list.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskEmployeesResponse(
    val success: Boolean = false,
    val data: List<KioskEmployee> = emptyList(),
    val error: String? = null
)
