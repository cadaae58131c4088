/*
 * Posts a timesheet decision to the HRM API and decodes the JSON reply into GenericApiResponse;
 * any action other than APPROVE, matched case-insensitively, is sent as a rejection.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

suspend fun ApiClient.actionTimesheetApproval(action: String, id: Int, approverId: Int, remarks: String, ackBelow80: Boolean): GenericApiResponse {
    // Example: action "approve" with id 7 gives hrm/timesheets/7/approve-l1, while "reject" gives
    // hrm/timesheets/7/approve.
    val path = "hrm/timesheets/$id${if (action.equals("APPROVE", true)) "/approve-l1" else "/approve"}"
    val response = client.post(getUrl(path)) {
        contentType(ContentType.Application.Json)
        // Every field is sent as a string, so approverId is converted and ackBelow80 becomes "1"
        // or "0".
        setBody(mapOf(
            "status" to if (action.equals("APPROVE", true)) "APPROVED_L1" else "REJECTED",
            "approver_id" to approverId.toString(),
            "remarks" to remarks,
            "ack_below_80" to if (ackBelow80) "1" else "0"
        ))
    }
    val body = response.bodyAsText()
    return Json { ignoreUnknownKeys = true }.decodeFromString(GenericApiResponse.serializer(), body)
}
