/*
 * Sends an attendance mark with the given mode and optional coordinates, then converts the HTTP
 * reply into an AttendanceResponse. A successful reply also updates the shared clocked-in flag on
 * ApiClient.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun markAttendanceRequest(mode: String, latitude: Double?, longitude: Double?): AttendanceResponse {
    // Without a loaded user the employee is left out, and the server takes the token's.
    val bodyMap = mutableMapOf<String, String>("mode" to mode)
    ApiClient.currentUser?.id?.let { bodyMap["employee_id"] = it.toString() }
    // Coordinates are sent only as a pair, so a single null value drops both.
    if (latitude != null && longitude != null) {
        bodyMap["latitude"] = latitude.toString()
        bodyMap["longitude"] = longitude.toString()
    }

    val httpResponse = ApiClient.client.post(ApiClient.getUrl("hrm/attendance/mark")) {
        setBody(bodyMap)
    }

    // Replies from 500 upward throw, while other non-OK statuses return a failed response carrying
    // the code; for example, a 404 becomes "HTTP 404".
    if (httpResponse.status != HttpStatusCode.OK) {
        if (httpResponse.status.value >= 500) {
            throw Exception("Server HTTP ${httpResponse.status.value}")
        } else {
            return AttendanceResponse(false, null, null, "HTTP ${httpResponse.status.value}")
        }
    }

    val body = httpResponse.bodyAsText()
    val json = Json { ignoreUnknownKeys = true }
    val result = json.decodeFromString<AttendanceResponse>(body)

    // Only a successful mark changes the session flag, and any action other than "clocked_in" sets
    // it to false.
    if (result.success) {
        ApiClient.isClockedInSession = (result.action == "clocked_in")
    }
    return result
}
