/*
 * Request body for configuring a kiosk by device UID and name; property names serialize as
 * snake_case JSON keys, and the branch and new PIN are optional.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskConfigureRequest(
    val device_uid: String,
    val kiosk_name: String,
    val current_pin: String = "1234", // Default kiosk PIN
    val branch_id: String? = null,
    val new_pin: String? = null,
)
