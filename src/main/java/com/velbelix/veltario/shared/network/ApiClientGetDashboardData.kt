/*
 * Fetches one employee's mobile dashboard and decodes it into DashboardResponse. It also updates
 * the shared ApiClient.isClockedInSession flag from the attendance overview. That flag changes
 * only when the response succeeds and includes an overview.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

internal suspend fun fetchDashboardData(employeeId: Int): DashboardResponse {
        val url = ApiClient.getUrl("mobile/dashboard")
        val response = ApiClient.client.get(url) {
            parameter("employee_id", employeeId)
        }
        val body = response.bodyAsText()
        // A body that starts with "<" after leading whitespace is an HTML page, not JSON, so the
        // call fails with a clear message instead of a decoding error.
        if (body.trimStart().startsWith("<")) throw Exception("Invalid HTML response from server")
        val json = Json { ignoreUnknownKeys = true }
        val result = json.decodeFromString<DashboardResponse>(body)
        
        // Sync clocked in state if dashboard says so
        if (result.success && result.data?.attendance_overview != null) {
            val overview = result.data.attendance_overview
            if (overview.clockInTime != null && overview.clockInTime != "--:--") {
                // Clocked in means a clock-in time is present and the clock-out is absent or the
                // "--:--" placeholder; for example, in 09:00 and out "--:--" gives true.
                ApiClient.isClockedInSession = overview.clockOutTime == null || overview.clockOutTime == "--:--"
            } else {
                ApiClient.isClockedInSession = false
            }
        }
        return result
    }
