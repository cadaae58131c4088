/*
 * Fetches one employee's attendance history for a given month and year with a GET request, sending
 * all three values as query parameters, and decodes the JSON body into AttendanceHistoryResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun getAttendanceHistory(
    employeeId: Int,
    month: Int,
    year: Int
): AttendanceHistoryResponse {
    val client = ApiClient.client
    val url = ApiClient.getUrl("mobile/attendance/history")

    val response = client.get(url) {
        parameter("employee_id", employeeId)
        parameter("month", month)
        parameter("year", year)
    }

    val bodyString = response.bodyAsText()
    // Keys the model does not declare are skipped, and a body that does not fit the model throws.
    return Json { ignoreUnknownKeys = true }.decodeFromString(bodyString)
}
