/*
 * Fetches one timesheet submission's details by id. It returns the decoded data field, or null as
 * soon as the status is anything but 200 OK, before the body is read.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

internal suspend fun fetchTimesheetSubmissionDetails(submissionId: Int): TimesheetSubmissionDetailsData? {
    val response = ApiClient.client.get(ApiClient.getUrl("hrm/timesheets/submission/$submissionId/details"))
    if (response.status != HttpStatusCode.OK) return null
    // Keys that TimesheetSubmissionDetailsResponse does not declare are skipped instead of failing
    // the decode.
    val detailsResponse = Json { ignoreUnknownKeys = true }.decodeFromString(TimesheetSubmissionDetailsResponse.serializer(), response.bodyAsText())
    return detailsResponse.data
}
