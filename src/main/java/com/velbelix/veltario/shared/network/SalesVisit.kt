/*
 * Holds one sales visit record as a kotlinx.serialization data class. Property names carry no
 * @SerialName, so each snake_case name is its serialized key. Both string coordinates
 * (location_lat, location_lng) and numeric ones (latitude, longitude) are kept, and nothing here
 * keeps them in step.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to that default. Division becomes
 * CLEANTECH, intent becomes HOT, purpose becomes an empty string, and the rest become null.
 * Purpose is the only non-nullable property, so under default decoder settings an explicit null
 * for it fails decoding.
 */
@Serializable
data class SalesVisit(
    val id: Int? = null,
    val uid: String? = null,
    val ref_no: String? = null,
    val client_id: Int? = null,
    val client_name: String? = null,
    val company_name: String? = null,
    val contact_name: String? = null,
    val contact_person_name: String? = null,
    val contact_number: String? = null,
    val division: String? = "CLEANTECH",
    val intent: String? = "HOT",
    val purpose: String = "",
    val visit_date: String? = null,
    val sales_person_id: Int? = null,
    val sales_person_name: String? = null,
    val location_lat: String? = null,
    val location_lng: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val location: String? = null,
    val address: String? = null,
    val image_proof_path: String? = null,
    val meeting_type: String? = null,
    val engagement_type: String? = null,
    val enquiry_id: Int? = null,
    val enquiry_ref: String? = null,
    val enquiry_uid: String? = null,
    val enquiry_title: String? = null,
    val outcome: String? = null,
    val next_followup_date: String? = null,
    val source: String? = null,
    val status: String? = null,
    val notes: String? = null,
    val email: String? = null,
    val designation: String? = null,
    val city: String? = null,
    val response_notes: String? = null,
    val created_at: String? = null,
    val campaign_name: String? = null,
    val customer_enquiry: String? = null,
    val department: String? = null,
    val lead_type: String? = null,
)
