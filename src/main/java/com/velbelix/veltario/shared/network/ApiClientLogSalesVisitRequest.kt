/*
 * Builds a map of string fields for one sales visit, posts it to sales/visits and turns the HTTP
 * status into a SalesVisitAddResponse. Optional fields are added only when they are non-null, so
 * absent values are left out rather than sent empty.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun logSalesVisitRequest(
    meetingType: String,
    engagementType: String,
    enquiryId: Int?,
    clientId: Int?,
    clientName: String?,
    salesPersonId: Int?,
    contactName: String?,
    contactNumber: String?,
    visitDate: String,
    status: String,
    location: String?,
    purpose: String,
    outcome: String?,
    nextFollowupDate: String?,
    latitude: Double?,
    longitude: Double?,
    proofBase64: String?
): SalesVisitAddResponse {
    val bodyMap = mutableMapOf<String, String>()
    bodyMap["meeting_type"] = meetingType
    bodyMap["engagement_type"] = engagementType
    
    if (enquiryId != null) bodyMap["enquiry_id"] = enquiryId.toString()
    // An existing client is referenced by id; otherwise a non-blank name registers a new one
    if (clientId != null && clientId > 0) {
        bodyMap["client_id"] = clientId.toString()
        bodyMap["is_new_client"] = "false"
    } else if (!clientName.isNullOrBlank()) {
        bodyMap["is_new_client"] = "true"
        bodyMap["new_company_name"] = clientName
    }
    
    if (salesPersonId != null) bodyMap["sales_person_id"] = salesPersonId.toString()
    if (contactName != null) bodyMap["contact_name"] = contactName
    if (contactNumber != null) bodyMap["contact_number"] = contactNumber
    bodyMap["visit_date"] = visitDate
    bodyMap["status"] = status
    if (location != null) bodyMap["location"] = location
    bodyMap["purpose"] = purpose
    if (outcome != null) bodyMap["outcome"] = outcome
    if (nextFollowupDate != null) bodyMap["next_followup_date"] = nextFollowupDate
    // Latitude and longitude are added separately, so a visit may carry only one of them. For
    // example, latitude 12.5 is sent as "12.5".
    if (latitude != null) bodyMap["latitude"] = latitude.toString()
    if (longitude != null) bodyMap["longitude"] = longitude.toString()
    if (proofBase64 != null) bodyMap["proof_base64"] = proofBase64

    val response = ApiClient.client.post(ApiClient.getUrl("sales/visits")) { setBody(bodyMap) }
    val responseText = response.bodyAsText()
    
    // Both 201 and 200 count as success. The response body is read but not used, and the result is
    // built with true.
    if (response.status == HttpStatusCode.Created || response.status == HttpStatusCode.OK) {
        return SalesVisitAddResponse(true)
    } else {
        // A status of 500 or above throws with its code, for example "Server HTTP 503". Any other
        // status, such as 400, has its body decoded as the response.
        if (response.status.value >= 500) throw Exception("Server HTTP ${response.status.value}")
        return Json { ignoreUnknownKeys = true }.decodeFromString<SalesVisitAddResponse>(responseText)
    }
}
