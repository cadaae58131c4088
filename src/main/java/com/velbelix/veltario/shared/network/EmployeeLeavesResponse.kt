/*
 * Wraps leave applications with a required success flag; omitted data decodes as empty and omitted
 * error as null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeLeavesResponse(
    val success: Boolean,
    val data: List<LeaveApplication> = emptyList(),
    val error: String? = null
)
