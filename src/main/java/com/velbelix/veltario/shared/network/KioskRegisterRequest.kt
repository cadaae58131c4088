/*
 * Serializable request body that pairs an employee id with a face embedding; the remaining fields
 * take their defaults when they are omitted.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskRegisterRequest(
    val employee_id: Int,
    val embedding: List<Float>,
    val admin_pin: String = "1234",
    val device_uid: String = "kiosk_device",
    val registered_device: String = "Kiosk",
    val face_image: String? = null
)
