/*
 * Extension on ApiClient that fetches one employee's attendance dashboard, optionally limited to a
 * month, and returns the whole decoded JSON body.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun ApiClient.getAttendanceDashboard(employeeId: Int, month: String?): AttendanceDashboardResponse {
    val url = getUrl("hrm/attendance/dashboard")
    val response = client.get(url) {
        parameter("employee_id", employeeId)
        // A null or blank month leaves the parameter out entirely, so "  " sends only employee_id.
        if (!month.isNullOrBlank()) {
            parameter("month", month)
        }
    }
    val body: String = response.bodyAsText()
    val json = Json {
        ignoreUnknownKeys = true
    }
    return json.decodeFromString(body)
}
