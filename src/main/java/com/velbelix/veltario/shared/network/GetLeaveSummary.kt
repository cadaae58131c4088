/*
 * Fetches one employee's leave summary for a given year and decodes the body into a
 * LeaveSummaryResponse, whatever status the server returned.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun getLeaveSummary(employeeId: Int, year: Int): LeaveSummaryResponse {
    // Each parameter is appended to the query string, so employee 7 gives employee_id=7.
    val httpResponse = ApiClient.client.get(ApiClient.getUrl("hrm/leaves/summary")) {
        parameter("employee_id", employeeId)
        parameter("year", year)
    }
    val body = httpResponse.bodyAsText()
    return Json { ignoreUnknownKeys = true }.decodeFromString(LeaveSummaryResponse.serializer(), body)
}
