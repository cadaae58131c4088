/*
 * Serializable regularization request; only date and reason must be given, and the other fields
 * default, with the type set to Missed Punch.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class RegularizationSubmitRequest(
    val date: String,
    val in_time: String? = null,
    val out_time: String? = null,
    val regularization_type: String = "Missed Punch",
    val reason: String,
    val employee_id: Int? = null
)
