/*
 * Sends a leave application to the hrm/leaves/apply endpoint as a map of string fields and decodes
 * the JSON reply into LeaveApplyResponse. For a full-day leave, half_day_type is sent as NONE and
 * the given halfDayType is ignored. Optional fields are added to the map only when they carry a
 * value.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun applyLeaveRequest(
    employeeId: Int,
    leaveTypeCode: String,
    startDate: String,
    isHalfDay: Boolean,
    endDate: String,
    halfDayType: String,
    reason: String,
    contactDetails: String?,
    handoverColleagueId: Int?,
    proofDocumentUrl: String?
): LeaveApplyResponse {
    val client = ApiClient.client

    // A half-day leave ends on its start date
    val bodyMap = mutableMapOf(
        "employee_id" to employeeId.toString(),
        "leave_type_code" to leaveTypeCode,
        "start_date" to startDate,
        "end_date" to if (isHalfDay) startDate else endDate,
        "is_half_day" to if (isHalfDay) "1" else "0",
        "half_day_type" to if (isHalfDay) halfDayType else "NONE",
        "reason" to reason
    )

    if (!contactDetails.isNullOrBlank()) bodyMap["contact_details"] = contactDetails
    // A handover colleague id of zero or below is treated like null, so the key is left out.
    if (handoverColleagueId != null && handoverColleagueId > 0) bodyMap["handover_colleague_id"] = handoverColleagueId.toString()
    if (!proofDocumentUrl.isNullOrBlank()) bodyMap["proof_document_url"] = proofDocumentUrl

    val response: HttpResponse = client.post(ApiClient.getUrl("hrm/leaves/apply")) {
        setBody(bodyMap)
    }

    val responseText = response.bodyAsText()
    // A Json instance with ignoreUnknownKeys lets the reply carry fields that LeaveApplyResponse
    // does not declare without failing decoding.
    return Json { ignoreUnknownKeys = true }.decodeFromString<LeaveApplyResponse>(responseText)
}
