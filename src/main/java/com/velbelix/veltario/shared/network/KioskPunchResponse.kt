/*
 * Models the kiosk punch reply for kotlinx.serialization; the defaults let missing keys decode as
 * false or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Property names like punch_type must match the JSON keys exactly.
 */
@Serializable
data class KioskPunchResponse(
    val success: Boolean = false,
    val action: String? = null,
    val punch_type: String? = null,
    val punch_time: String? = null,
    val display_time: String? = null,
    val greeting: String? = null,
    val message: String? = null,
    val employee: KioskPunchEmployeeInfo? = null,
    val error: String? = null
)
