/*
 * Serializable employee details where every field has a default, so decoding tolerates missing
 * keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class KioskPunchEmployeeInfo(
    val id: Int = 0,
    val name: String = "",
    val employee_code: String = "",
    val designation: String = "Employee",
    val office: String = "Head Office"
)
