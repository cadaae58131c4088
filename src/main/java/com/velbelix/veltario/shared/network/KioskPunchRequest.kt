/*
 * Serializable kiosk punch payload: the employee, device and kiosk fields are required, while
 * type, confidence (held as text) and branch have defaults.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskPunchRequest(
    val employee_id: String,
    val device_uid: String,
    val kiosk_name: String,
    val punch_type: String = "Auto",
    val confidence: String = "1.0", 
    val branch_id: String? = null // Optional
)
