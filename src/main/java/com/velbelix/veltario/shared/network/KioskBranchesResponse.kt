/*
 * Reply envelope for a kiosk branch list; missing JSON keys default to success false, empty data
 * and no error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskBranchesResponse(
    val success: Boolean = false,
    val data: List<KioskBranch> = emptyList(),
    val error: String? = null,
)
