/*
 * Carries one face profile for the kiosk as a serializable data class.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Only employee_id and name lack defaults, so decoding fails without them; a missing embedding
 * decodes as an empty list.
 */
@Serializable
data class KioskFaceProfile(
    val id: Int = 0,
    val employee_id: Int,
    val employee_code: String = "",
    val name: String,
    val designation: String = "Employee",
    val department_id: Int = 0,
    val embedding: List<Float> = emptyList(),
    val face_image: String? = null,
    val updated_at: String? = null
)
