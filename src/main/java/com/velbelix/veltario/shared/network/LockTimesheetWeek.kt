/*
 * Sends a start and end date to the timesheet lock endpoint and returns the server's reply as a
 * GenericApiResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

internal suspend fun lockTimesheetWeek(startDate: String, endDate: String): GenericApiResponse {
    val response = ApiClient.client.post(ApiClient.getUrl("projects/my-timesheet/lock")) { setBody(TimesheetLockRequest(startDate, endDate)) }
    // The body is decoded without checking the HTTP status, so error replies go through the same
    // decode.
    return Json { ignoreUnknownKeys = true }.decodeFromString(GenericApiResponse.serializer(), response.bodyAsText())
}
