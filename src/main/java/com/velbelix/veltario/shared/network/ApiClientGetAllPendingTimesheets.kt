/*
 * Fetches all pending timesheet approvals, returning an empty list for any status other than 200
 * and otherwise the data list from the decoded envelope.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun fetchAllPendingTimesheets(): List<TimesheetApprovalItem> {
    val url = ApiClient.getUrl("hrm/timesheets/pending/all")
    val response = ApiClient.client.get(url)
    // Anything other than 200 yields no pending timesheets
    if (response.status != HttpStatusCode.OK) {
        return emptyList()
    }
    val rawText = response.bodyAsText()
    // Unknown keys are ignored, so extra fields the server adds don't break decoding.
    val json = Json {
        ignoreUnknownKeys = true
    }
    val parsed = json.decodeFromString<TimesheetApprovalResponse>(rawText)
    return parsed.data
}
