/*
 * Decodes the kiosk's face-sync reply: flag, face profiles and optional message, each with a
 * default when absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskSyncFacesResponse(
    val success: Boolean = false,
    val data: List<KioskFaceProfile> = emptyList(),
    val message: String? = null
)
