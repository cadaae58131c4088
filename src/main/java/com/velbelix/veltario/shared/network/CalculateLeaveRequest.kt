/*
 * Asks the hrm/leaves/calculate endpoint to evaluate a planned leave span and decodes the JSON
 * reply into LeaveCalculateResponse. Unlike applyLeaveRequest, it passes end_date as given even
 * for a half day, and it sends no half_day_type.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun calculateLeaveRequest(
    startDate: String,
    endDate: String,
    isHalfDay: Boolean,
    leaveTypeCode: String,
    employeeId: Int
): LeaveCalculateResponse {
    val client = ApiClient.client

    val response: HttpResponse = client.post(ApiClient.getUrl("hrm/leaves/calculate")) {
        // Every value is sent as a string: the id via toString, and the half-day flag as 1 or 0.
        setBody(mapOf(
            "start_date" to startDate,
            "end_date" to endDate,
            "is_half_day" to if (isHalfDay) "1" else "0",
            "leave_type_code" to leaveTypeCode,
            "employee_id" to employeeId.toString()
        ))
    }

    val responseText = response.bodyAsText()
    return Json { ignoreUnknownKeys = true }.decodeFromString<LeaveCalculateResponse>(responseText)
}
