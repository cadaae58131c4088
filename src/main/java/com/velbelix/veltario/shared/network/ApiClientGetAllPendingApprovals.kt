/*
 * Fetches every pending leave application from the HR endpoint, decodes the JSON envelope and
 * returns only its data list.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun fetchAllPendingApprovals(): List<LeaveApplication> {
    val url = ApiClient.getUrl("hrm/leaves/pending/all")

    val response = ApiClient.client.get(url)
    val responseBody: String = response.bodyAsText()

    val json = Json {
        ignoreUnknownKeys = true
    }
    // The status is never checked here, so a body that doesn't fit EmployeeLeavesResponse makes
    // decodeFromString throw.
    val result: EmployeeLeavesResponse = json.decodeFromString(responseBody)

    return result.data
}
