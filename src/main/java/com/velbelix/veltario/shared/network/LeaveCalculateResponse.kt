/*
 * Models a leave calculation reply: success flag, optional calculation, validation and error.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON omitting any field still decode.
 */
@Serializable
data class LeaveCalculateResponse(
    val success: Boolean = false,
    val calculation: LeaveCalculationData? = null,
    val validation: LeaveValidationData? = null,
    val error: String? = null
)
