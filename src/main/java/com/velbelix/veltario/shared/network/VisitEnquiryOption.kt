/*
 * Serializable record for one visit enquiry option; decoding requires only id and title, and any
 * other missing field becomes null.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class VisitEnquiryOption(
    val id: Int,
    val uid: String? = null,
    val ref_no: String? = null,
    val title: String,
    val client_id: Int? = null,
    val status: String? = null,
    val company_name: String? = null
)
