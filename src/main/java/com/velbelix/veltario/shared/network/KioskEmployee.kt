/*
 * One employee record decoded from kiosk JSON.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Keys other than id and name may be absent and take their defaults.
 */
@Serializable
data class KioskEmployee(
    val id: Int,
    val employee_code: String = "",
    val name: String,
    val designation: String = "Employee",
    val department_id: Int = 0,
    val has_face_registered: Boolean = false
)
