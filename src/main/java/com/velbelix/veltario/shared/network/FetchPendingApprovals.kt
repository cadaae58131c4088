/*
 * Loads the leave applications waiting on one manager by querying the pending-leaves endpoint and
 * unwrapping the data list from its wrapper.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun getPendingApprovals(managerId: Int): List<LeaveApplication> {
    val response: HttpResponse = ApiClient.client.get(ApiClient.getUrl("hrm/leaves/pending")) {
        // The id goes as a query parameter, e.g. managerId 7 appends manager_id=7 to the URL.
        parameter("manager_id", managerId)
    }
    val json = Json { ignoreUnknownKeys = true }
    val wrapper = json.decodeFromString<EmployeeLeavesResponse>(response.bodyAsText())
    return wrapper.data
}
