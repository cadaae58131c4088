/*
 * Loads timesheets awaiting a manager's approval from a path that embeds the manager id, returning
 * the unwrapped data list.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun getPendingTimesheets(managerId: Int): List<TimesheetApprovalItem> {
    val response: HttpResponse = ApiClient.client.get(ApiClient.getUrl("hrm/timesheets/pending/$managerId"))
    // Any non-200 status gives an empty list, the same result as having nothing pending, and skips
    // decoding.
    if (response.status != HttpStatusCode.OK) return emptyList()
    val json = Json { ignoreUnknownKeys = true }
    val wrapper = json.decodeFromString<TimesheetApprovalResponse>(response.bodyAsText())
    return wrapper.data
}
