/*
 * Holds the client, staff and enquiry choices for a visit form; JSON fields that are absent decode
 * to false, empty lists or null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class VisitFormMetaResponse(
    val success: Boolean = false,
    val clients: List<VisitClientOption> = emptyList(),
    val staff: List<VisitStaffOption> = emptyList(),
    val enquiries: List<VisitEnquiryOption> = emptyList(),
    val error: String? = null
)
