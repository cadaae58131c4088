/*
 * Decoding requires id and name, while email and employee_id default to null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class VisitStaffOption(
    val id: Int,
    val name: String,
    val email: String? = null,
    val employee_id: String? = null
)
